// Stand-in of the platform API: a named lock, here a ReentrantLock of this process.
package kd.bos.dts.lock;

import java.util.concurrent.locks.ReentrantLock;

public class Lock implements AutoCloseable {
    private final ReentrantLock lock;

    Lock(ReentrantLock lock) { this.lock = lock; }

    public boolean lock() { return lock.tryLock(); }

    @Override
    public void close() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
