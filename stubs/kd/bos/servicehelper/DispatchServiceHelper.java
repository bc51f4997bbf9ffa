// Stand-in of the platform API: calls a method of a service that ServiceFactory names, in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
    /**
     * appNumber is ignored in this stub, unlike the platform, which sends the call to the service
     * of that app.
     */
    public static Object invokeBOSService(String appNumber, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + methodName + " on service " + serviceName);
    }
}
