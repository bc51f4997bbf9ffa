// Stand-in of the platform API: copies of the matching rows in host.Store, by pk.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.get().query(entityName, filters)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }
}
