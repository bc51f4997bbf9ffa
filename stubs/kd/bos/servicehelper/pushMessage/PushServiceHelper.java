// Stand-in of the platform API: pushes a message; host.Store keeps it and prints it.
package kd.bos.servicehelper.pushMessage;

import host.Store;
import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    public static void push(PushMessage message) {
        Store.get().push(message);
    }
}
