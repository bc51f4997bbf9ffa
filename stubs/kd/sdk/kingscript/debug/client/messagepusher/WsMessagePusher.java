// Stand-in of the platform API: a receiver of the script debugger's messages, found by ServiceLoader.
package kd.sdk.kingscript.debug.client.messagepusher;

public interface WsMessagePusher {
    void pushMessage(String messageJson);
}
