// Stand-in of the platform API: binds a request context to the current thread.
package kd.bos.context;

public class RequestContextThreadBinder {
    public static void bind(RequestContext ctx) {
        RequestContext.bind(ctx);
    }
}
