// Stand-in of the platform API: a form plug-in, with the events that host.FormView fires.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {
    void setView(IFormView view);

    void preOpenForm(PreOpenFormEventArgs e);

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
