// Stand-in of the platform API: hears clicks on tree nodes (no event is used here).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
