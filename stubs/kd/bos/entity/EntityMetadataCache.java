// Stand-in of the platform API: the entity types, by entity name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class EntityMetadataCache {
    public static IDataEntityType getDataEntityType(String entityName) {
        return () -> entityName;
    }
}
