// Stand-in of the platform API: the button a message box was closed with.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, Cancel
}
