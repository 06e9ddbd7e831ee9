/*
 * Bukkit repeating task whose every run delegates to OrbManager.runCycle, which decides per world
 * whether work is due.
 */
package com.garbebex.plugin.task;

import com.garbebex.plugin.manager.OrbManager;

import org.bukkit.scheduler.BukkitRunnable;

public final class MergeTask extends BukkitRunnable {

    private final OrbManager orbManager;

    public MergeTask(OrbManager orbManager) {
        this.orbManager = orbManager;
    }

    @Override
    public void run() {
        orbManager.runCycle();
    }
}
