// Stand-in for the platform's message centre service: only the member this module calls (the
// platform keeps what is sent).
package kd.bos.servicehelper.message;

import java.util.Map;

import kd.bos.standin.Platform;

public class MessageCenterServiceHelper {

    public static void sendMessage(Map<String, Object> message) {
        Platform.sentMessages().add(message);
    }
}
