/* Stand-in of the Paper server (stubs/): a scheduled task that can be cancelled. */
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public final class BukkitTask {

    private final Future<?> future;

    public BukkitTask(Future<?> future) { this.future = future; }

    public void cancel() { future.cancel(false); }
}
