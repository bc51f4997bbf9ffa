// Stand-in of the platform API: the field values of a form page.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);
}
