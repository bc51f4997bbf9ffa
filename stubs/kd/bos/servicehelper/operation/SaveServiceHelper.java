// Stand-in of the platform API: stores copies of rows in host.Store by pk.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Uuid8;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getPkValue() == null) {
                row.set("id", Uuid8.generateShortUuid());
            }
            Store.get().save(row);
        }
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }
}
