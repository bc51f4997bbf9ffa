/*
 * Carries one message between the backend and VS Code in both directions. action names what to do,
 * pushClass names the receiver, either "updateKingscript" or a listener class, and pageId names
 * the form page that should get the reply. propValue holds the payload. When sent, the whole
 * object travels as JSON.
 */
package kd.bos.kingscript.vscode;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.pushservice.PushMessagePublisher;

/**
 * 后端与 VS Code 之间的消息
 */
public class PushContent {
    private String action;
    private String pushClass;
    private String pageId;
    private Map<String, Object> propValue;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getPushClass() {
        return pushClass;
    }

    public void setPushClass(String pushClass) {
        this.pushClass = pushClass;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public Map<String, Object> getPropValue() {
        return propValue;
    }

    public void setPropValue(Map<String, Object> propValue) {
        this.propValue = propValue;
    }

    /**
     * Sends this message to the VS Code session named by the view's custom param "session".
     */
    public void pushMessage(IFormView view) {
        // The form must be opened with a "session" custom param; that id is used both as the push
        // target and inside the message.
        String sessionId = (String) view.getFormShowParameter().getCustomParam("session");
        // The body is the JSON of this object, so action, pushClass, pageId and propValue arrive
        // together on the VS Code side.
        PushMessage message = new PushMessage(PushMessageRange.RootPage, sessionId, SerializationUtils.toJsonString(this));
        PushMessagePublisher.sendPushMessage(Collections.singletonList(sessionId), message);
    }
}
