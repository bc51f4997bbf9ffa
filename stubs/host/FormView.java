// Stand-in host: the platform's form engine. It opens a form from its metadata on the classpath
// (forms/<formId>.json: plug-ins, controls, fields), fires the plug-in events, takes the browser's
// events and records every view and control call as a client action.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {
    private final FormShowParameter parameter = new FormShowParameter();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();
    private final List<IFormPlugin> plugIns = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private List<Map<String, Object>> actionResult = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String cancelMessage;

    /** Opens the form for the browser session pcSessionId; a plug-in that cancels leaves it unopened. */
    @SuppressWarnings("unchecked")
    public static FormView open(String formId, Map<String, Object> customParams, String pcSessionId) throws Exception {
        Map<String, Object> meta;
        try (InputStream in = FormView.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IOException("No form: " + formId);
            }
            meta = SerializationUtils.MAPPER.readValue(in, Map.class);
        }
        FormView view = new FormView();
        String pageId = Uuid8.generateShortUuid();
        view.parameter.setFormId(formId);
        view.parameter.setPageId(pageId);
        view.parameter.setRootPageId(pageId);
        view.parameter.setSessionId(pcSessionId);
        if (customParams != null) {
            view.parameter.getCustomParams().putAll(customParams);
        }
        view.values.putAll((Map<String, Object>) meta.get("fields"));
        ((Map<String, String>) meta.get("controls")).forEach((key, type) -> view.controls.put(key,
                "Button".equals(type) ? new Button(key, view.actions)
                        : "Search".equals(type) ? new Search(key, view.actions) : new TreeView(key, view.actions)));
        for (String plugIn : (List<String>) meta.get("plugins")) {
            IFormPlugin instance = (IFormPlugin) Class.forName(plugIn).newInstance();
            instance.setView(view);
            view.plugIns.add(instance);
        }
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(view.parameter);
        view.plugIns.forEach(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            view.cancelMessage = args.getCancelMessage();
            return view;
        }
        new PageCache(pageId).put(FormShowParameter.class.getSimpleName(), SerializationUtils.toJsonString(view.parameter));
        SessionManager.getCurrent().addView(view);
        EventObject event = new EventObject(view);
        // Only registerListener and afterCreateNewData follow preOpenForm in this stub, whereas
        // the platform's form view goes on to further plug-in events such as afterBindData.
        view.plugIns.forEach(p -> p.registerListener(event));
        view.plugIns.forEach(p -> p.afterCreateNewData(event));
        return view;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void click(String key) {
        Control control = controls.get(key);
        for (Object listener : control.getListeners()) {
            ((ClickListener) listener).click(new EventObject(control));
        }
    }

    public void search(String key, String text) {
        Control control = controls.get(key);
        for (Object listener : control.getListeners()) {
            ((SearchEnterListener) listener).search(new SearchEnterEvent(control, text));
        }
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
        // Each plug-in gets an empty PropertyChangedArgs in this stub, naming neither the field
        // nor its old and new values, unlike the platform, whose arguments carry the changed
        // property and its change data.
        plugIns.forEach(p -> p.propertyChanged(new PropertyChangedArgs()));
    }

    public void select(String treeKey, List<String> nodeIds) {
        ((TreeView) controls.get(treeKey)).select(nodeIds);
    }

    /** Closes the pending confirm with this result. */
    public void confirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(listener.getCallBackId(), result));
    }

    /** The client actions recorded since the last call. */
    public List<Map<String, Object>> takeActions() {
        List<Map<String, Object>> taken = new ArrayList<>(actions);
        actions.clear();
        return taken;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return values::get;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(new FormViewPluginProxy(plugIns));
    }

    @Override
    public void showErrMessage(String message, String title) {
        // This stub only records messages and notifications as client actions for takeActions to
        // hand back, whereas the platform's view sends them to the browser to be shown.
        actions.add(Control.action(null, "showErrMessage", message, title));
    }

    @Override
    public void showErrorNotification(String message) {
        actions.add(Control.action(null, "showErrorNotification", message));
    }

    @Override
    public void showTipNotification(String message) {
        actions.add(Control.action(null, "showTipNotification", message));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        actions.add(Control.action(null, "showConfirm", message, options));
    }

    @Override
    public void sendFormAction(IFormView view) {
        actionResult = ((FormView) view).takeActions();
    }

    @Override
    public Object getActionResult() {
        return actionResult;
    }
}
