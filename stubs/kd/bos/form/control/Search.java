// Stand-in of the platform API: a search box.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public Search(String key, List<Map<String, Object>> actions) {
        super(key, actions);
    }

    public void addEnterListener(SearchEnterListener listener) {
        getListeners().add(listener);
    }
}
