// Stand-in of the platform API: a control of a form page; its calls are recorded as client actions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class Control {
    private final String key;
    private final List<Map<String, Object>> actions;
    private final List<Object> listeners = new ArrayList<>();

    public Control(String key, List<Map<String, Object>> actions) {
        this.key = key;
        this.actions = actions;
    }

    public String getKey() { return key; }

    public List<Object> getListeners() { return listeners; }

    protected void record(String method, Object... args) {
        actions.add(action(key, method, args));
    }

    /** A client action: the control's key (null for the view), the method and its arguments as JSON. */
    public static Map<String, Object> action(String key, String method, Object... args) {
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("key", key);
        action.put("method", method);
        action.put("args", SerializationUtils.MAPPER.valueToTree(args));
        return action;
    }
}
