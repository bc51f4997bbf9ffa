// Stand-in of the platform API: permission checks over the perm_userpermission rows.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String entityNumber, String permItemId) {
        return QueryServiceHelper.exists("perm_userpermission", new QFilter("user", "=", userId)
                .and("entity", "=", entityNumber).and("permitem", "=", permItemId).toArray());
    }
}
