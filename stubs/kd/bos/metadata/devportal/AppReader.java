// Stand-in of the platform API: app id and app number, over the bos_devportal_bizapp rows.
package kd.bos.metadata.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppReader {
    public static String getAppIdByNumber(String appNumber) {
        return find("number", appNumber, "id");
    }

    public static String getAppNumberById(String appId) {
        return find("id", appId, "number");
    }

    private static String find(String key, String value, String wanted) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", wanted, new QFilter(key, "=", value).toArray());
        return apps.length == 0 ? null : apps[0].getString(wanted);
    }
}
