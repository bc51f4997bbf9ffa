// Stand-in of the platform API: where a push message is shown.
package kd.bos.dataentity.message;

public enum PushMessageRange {
    RootPage
}
