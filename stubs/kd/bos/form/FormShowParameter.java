// Stand-in of the platform API: how a form page was opened: its form, page, session and custom params.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class FormShowParameter {
    private String formId;
    private String pageId;
    private String rootPageId;
    private String sessionId;
    private Map<String, Object> customParams = new HashMap<>();

    public static FormShowParameter fromJsonString(String json) {
        return SerializationUtils.fromJsonString(json, FormShowParameter.class);
    }

    public Object getCustomParam(String key) { return customParams.get(key); }

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public String getPageId() { return pageId; }

    public void setPageId(String pageId) { this.pageId = pageId; }

    public String getRootPageId() { return rootPageId; }

    public void setRootPageId(String rootPageId) { this.rootPageId = rootPageId; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void setCustomParams(Map<String, Object> customParams) { this.customParams = customParams; }
}
