// Stand-in of the platform API: an open form page; host.FormView is the one implementation.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    void showErrMessage(String message, String title);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void sendFormAction(IFormView view);

    Object getActionResult();
}
