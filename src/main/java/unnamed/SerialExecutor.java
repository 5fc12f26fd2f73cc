/*
 * Runs its tasks one at a time, in the order given, on background threads.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Wraps each task so that, whether it returns or throws, it then starts the next queued one.
 * execute starts a task only when none is active, so tasks run one at a time, in order, through
 * ActivityUtils.runInBackground.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(() -> {
            try {
                task.run();
            } finally {
                scheduleNext();
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            ActivityUtils.runInBackground(active);
        }
    }
}
