// Stand-in of the platform API: one row of an entity, its values by field name; "id" is the pk.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject extends DataEntityBase {
    private final String entityName;
    private final Map<String, Object> values;

    public DynamicObject(String entityName, Map<String, Object> values) {
        this.entityName = entityName;
        this.values = new LinkedHashMap<>(values);
    }

    public String getEntityName() { return entityName; }

    public Object get(String key) { return values.get(key); }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String key) {
        Object value = values.get(key);
        return value instanceof Date ? (Date) value : null;
    }

    public void set(String key, Object value) { values.put(key, value); }

    @Override
    public Object getPkValue() { return values.get("id"); }

    public DynamicObject copy() { return new DynamicObject(entityName, values); }
}
