// Stand-in of the platform API: the plug-ins of a form page.
package kd.bos.form.plugin;

import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns;

    public FormViewPluginProxy(List<IFormPlugin> plugIns) { this.plugIns = plugIns; }

    public List<IFormPlugin> getPlugIns() { return plugIns; }
}
