// Stand-in of the platform API: deletes rows of host.Store by pk.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DeleteServiceHelper {
    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }
}
