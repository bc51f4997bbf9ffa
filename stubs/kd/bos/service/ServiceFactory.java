// Stand-in of the platform API: one instance per service name, of the class that the classpath resource
// META-INF/kd-services.properties names for it.
package kd.bos.service;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, ServiceFactory::create);
    }

    private static Object create(String name) {
        Properties registry = new Properties();
        try (InputStream in = ServiceFactory.class.getResourceAsStream("/META-INF/kd-services.properties")) {
            registry.load(in);
            return Class.forName(registry.getProperty(name)).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Service not registered: " + name, e);
        }
    }
}
