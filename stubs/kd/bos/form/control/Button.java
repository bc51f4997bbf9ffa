// Stand-in of the platform API: a button.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    public Button(String key, List<Map<String, Object>> actions) {
        super(key, actions);
    }

    public void addClickListener(ClickListener listener) {
        getListeners().add(listener);
    }
}
