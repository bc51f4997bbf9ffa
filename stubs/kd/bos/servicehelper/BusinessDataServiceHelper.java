// Stand-in of the platform API: loads copies of the rows in host.Store that match the filters (the
// selected properties are not applied).
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.get().query(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * Only orderBy's first field counts, compared as text so 10 precedes 9; the platform orders by
     * all listed fields, each by its type.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(row -> String.valueOf(row.get(order[0])));
        List<DynamicObject> rows = Store.get().query(entityName, filters);
        rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        return rows.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataReader.loadFromCache(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName, new HashMap<>());
    }
}
