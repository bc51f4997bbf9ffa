// Stand-in of the platform API: the deploy file of each ide_pluginscript row, a small XML of that row.
package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetadataDao {
    public static List<DeployFile> getScriptDeployFile(String[] ids) {
        List<DeployFile> files = new ArrayList<>(ids.length);
        for (DynamicObject row : BusinessDataServiceHelper.load("ide_pluginscript", "*", new QFilter("id", "in", ids).toArray())) {
            String xml = "<pluginscript id=\"" + row.getString("id") + "\" classname=\"" + row.getString("classname")
                    + "\" bizappid=\"" + row.getString("bizappid") + "\"><![CDATA["
                    + row.getString("txt_scriptcontext_tag") + "]]></pluginscript>\n";
            files.add(new DeployFile(row.getString("txt_scriptnumber") + ".xml", xml));
        }
        return files;
    }
}
