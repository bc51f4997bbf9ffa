// Stand-in of the platform API: whether this is a production environment (host.Store setting productEnv).
package kd.bos.metadata.devportal;

import host.Store;

public class EnvTypeHelper {
    public static boolean isProductEnv() {
        return Boolean.parseBoolean(String.valueOf(Store.get().getSetting("productEnv")));
    }
}
