/*
 * Deletes stored attachments one URL at a time through AttachmentServiceHelper.
 */
package kd.bos.message.utils;

import java.util.List;

import kd.bos.servicehelper.attachment.AttachmentServiceHelper;

/**
 * Attachments of messages in the attachment store.
 */
public class MessageAttachmentUtils {

    private MessageAttachmentUtils() {
    }

    public static void deleteAttachmentData(List<String> attachmentUrls) {
        // Deletes in list order; an exception from delete stops the rest. A null list throws
        // NullPointerException.
        for (String url : attachmentUrls) {
            AttachmentServiceHelper.delete(url);
        }
    }
}
