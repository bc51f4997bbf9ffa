// Stand-in of the platform API: the ISV of this environment (host.Store setting isv).
package kd.bos.isv;

import host.Store;

public class ISVService {
    public static ISVInfo getISVInfo() {
        return new ISVInfo((String) Store.get().getSetting("isv"));
    }
}
