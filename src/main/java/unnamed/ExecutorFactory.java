/*
 * Thread pools whose threads carry a name.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {
    /** A pool of core to max threads named name-1, name-2, ...; idle threads above core end after keepAlive. */
    public static ThreadPoolExecutor create(int core, int max, long keepAlive, TimeUnit unit, String name) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(core, max, keepAlive, unit, new LinkedBlockingQueue<>(),
                task -> new Thread(task, name + "-" + count.incrementAndGet()));
    }
}
