// Stand-in for the Paper API: a repeating task on the server's scheduler.
package org.bukkit.scheduler;

public final class BukkitTask {

    private final Runnable task;
    private final long period;
    private long nextTick;
    private boolean cancelled;

    public BukkitTask(Runnable task, long firstTick, long period) {
        this.task = task;
        this.nextTick = firstTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task when its tick has come; false once it is cancelled, so the scheduler drops it.
     */
    public boolean runIfDue(long tick) {
        if (!cancelled && tick >= nextTick) {
            nextTick = tick + period;
            task.run();
        }
        return !cancelled;
    }
}
