/*
 * Forwards debugger messages, given as JSON strings, to one browser session. pushMessage reads the
 * debugId field and accepts only ids that start with "vscode". It takes the text after the first
 * hyphen as the session id and publishes the unchanged JSON to that session's root page.
 */
package kd.bos.kingscript.openapi.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pushservice.PushMessagePublisher;
import kd.sdk.kingscript.debug.client.messagepusher.WsMessagePusher;

import org.apache.commons.lang.StringUtils;

public class VSCodePushMessageHandle implements WsMessagePusher{
    Log logger = LogFactory.getLog(VSCodePushMessageHandle.class);

    @Override
    public void pushMessage(String messageJson) {
        logger.debug(String.format("VSCodePushMessageHandle收到消息：%s",messageJson));
        // Blank input is dropped before any parsing.
        if (StringUtils.isBlank(messageJson)) {
            return;
        }
        final Map<String, Object> msg = (Map<String, Object>) SerializationUtils.fromJsonString(messageJson, Map.class);
        String debugId = (String) msg.get("debugId");
        if (!debugId.startsWith("vscode")) {
            logger.error("VSCodePushMessageHandle.pushMessage error, debugId: " + debugId);
            return;
        }
        // For "vscode-abc-1" the split gives "abc", so only the second segment is used.
        String sessionId = debugId.split("-")[1];
        List<String> list = new ArrayList<>(1);
        list.add(sessionId);
        PushMessage message = new PushMessage(PushMessageRange.RootPage, sessionId, messageJson);
        PushMessagePublisher.sendPushMessage(list, message);
    }

}
