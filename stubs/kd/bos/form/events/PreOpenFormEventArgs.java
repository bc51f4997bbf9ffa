// Stand-in of the platform API: the event before a form opens; a plug-in may cancel the open.
package kd.bos.form.events;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs {
    private final FormShowParameter formShowParameter;
    private boolean cancel;
    private String cancelMessage;

    public PreOpenFormEventArgs(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public String getCancelMessage() { return cancelMessage; }

    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
