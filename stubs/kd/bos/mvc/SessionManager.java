// Stand-in of the platform API: the open form pages, by page id.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() { return CURRENT; }

    public void addView(IFormView view) { views.put(view.getPageId(), view); }

    public IFormView getView(String pageId) { return views.get(pageId); }

    public IFormView getViewNoPlugin(String pageId) { return views.get(pageId); }
}
