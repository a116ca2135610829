// Stand-in for a Paper server's scheduler: main-thread tasks run on the console thread when it settles, async tasks
// on worker threads, timers on their period (20 ticks = 1 s). settle() returns once both have run dry.
package console;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

class ConsoleScheduler implements BukkitScheduler {
    private static final class Task implements BukkitTask {
        private volatile boolean cancelled;
        private volatile Future<?> future;

        @Override
        public void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private final Queue<Runnable> mainThread = new ArrayDeque<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(ConsoleScheduler::daemon);
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(ConsoleScheduler::daemon);
    private int running;

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "Server worker");
        thread.setDaemon(true);
        return thread;
    }

    private static void runLogged(Task task, Runnable runnable) {
        try {
            if (!task.isCancelled()) {
                runnable.run();
            }
        } catch (Throwable e) {
            Logger.getLogger("Server").log(Level.WARNING, "A task threw an exception", e);
        }
    }

    @Override
    public synchronized BukkitTask runTask(Plugin plugin, Runnable runnable) {
        // The plugin argument is ignored in every scheduling method here, whereas Bukkit's
        // scheduler throws for a null or disabled plugin.
        Task task = new Task();
        mainThread.add(() -> runLogged(task, runnable));
        notifyAll();
        return task;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Task task = new Task();
        running++;
        workers.execute(() -> {
            runLogged(task, runnable);
            synchronized (this) {
                running--;
                notifyAll();
            }
        });
        return task;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable runnable, long delayTicks, long periodTicks) {
        Task task = new Task();
        task.future = timers.scheduleAtFixedRate(() -> runLogged(task, runnable), delayTicks * 50, periodTicks * 50,
                TimeUnit.MILLISECONDS);
        return task;
    }

    /** Runs the main-thread tasks and waits for the async work until neither has anything left. */
    void settle() throws InterruptedException {
        while (true) {
            Runnable next;
            synchronized (this) {
                while (mainThread.isEmpty() && running > 0) {
                    wait();
                }
                next = mainThread.poll();
                if (next == null) {
                    return;
                }
            }
            next.run();
        }
    }

    void shutdown() {
        workers.shutdownNow();
        timers.shutdownNow();
    }
}
