// Stand-in of the platform API: the entity type of a design-metadata class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return type::getSimpleName;
    }
}
