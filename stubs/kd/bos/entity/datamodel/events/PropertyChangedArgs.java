// Stand-in of the platform API: the event after a field's value changed.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
