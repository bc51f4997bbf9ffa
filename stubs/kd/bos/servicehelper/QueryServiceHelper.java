// Stand-in of the platform API: existence queries on host.Store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.get().query(entityName, filters).isEmpty();
    }
}
