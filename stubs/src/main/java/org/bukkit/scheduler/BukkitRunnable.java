// Stand-in for the Paper API.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    /**
     * Scheduling twice isn't rejected here, unlike Paper, which throws IllegalStateException.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delayTicks, long periodTicks) {
        return plugin.getServer().schedule(this, delayTicks, periodTicks);
    }
}
