// Stand-in of the platform API: pushes a message to sessions; host.Store keeps it and prints it.
package kd.bos.pushservice;

import java.util.List;

import host.Store;
import kd.bos.dataentity.message.PushMessage;

public class PushMessagePublisher {
    public static void sendPushMessage(List<String> sessionIds, PushMessage message) {
        Store.get().push(message);
    }
}
