// Stand-in of the platform API: named locks, one ReentrantLock kept per name.
package kd.bos.dts.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class LockFactory {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    public static Lock create(String name) {
        return new Lock(LOCKS.computeIfAbsent(name, n -> new ReentrantLock()));
    }
}
