// Stand-in of the platform API: a design-metadata type, known here by its name.
package kd.bos.metadata.dynplugin;

public class DynamicPluginBindDesignMeta {
}
