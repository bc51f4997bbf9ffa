// Stand-in of the platform API: the base of form plug-ins; every event does nothing unless overridden.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.cache.PageCache;

public class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    @Override
    public void setView(IFormView view) { this.view = view; }

    public IFormView getView() { return view; }

    public IDataModel getModel() { return view.getModel(); }

    public IPageCache getPageCache() { return new PageCache(view.getPageId()); }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
