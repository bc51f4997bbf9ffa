// Stand-in of the platform API: the type of a data entity, known by its name.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
