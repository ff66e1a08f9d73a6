// Stand-in for the platform's attachment store service: only the member this module calls (the
// platform keeps the stored attachments).
package kd.bos.servicehelper.attachment;

import kd.bos.standin.Platform;

public class AttachmentServiceHelper {

    public static void delete(String url) {
        Platform.attachments().remove(url);
    }
}
