/*
 * Bukkit plugin entry point: on enable it writes the bundled config only if no file exists yet,
 * loads settings, builds the XP handler and then the orb manager that takes that handler,
 * registers the handler for events and starts the manager. On disable it shuts the manager down.
 */
package com.garbebex.plugin;

import com.garbebex.plugin.config.ConfigManager;
import com.garbebex.plugin.handler.XPHandler;
import com.garbebex.plugin.manager.OrbManager;

import org.bukkit.plugin.java.JavaPlugin;

public final class GarbeBexPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private XPHandler xpHandler;
    private OrbManager orbManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Settings must be loaded before the handler is registered, because its event method reads
        // them through getConfigManager on every pickup.
        configManager = new ConfigManager(this);
        configManager.load();

        xpHandler = new XPHandler(this);
        orbManager = new OrbManager(this, xpHandler);

        getServer().getPluginManager().registerEvents(xpHandler, this);
        orbManager.start();

        getLogger().info("GarbeBex enabled for Paper " + getServer().getMinecraftVersion() + ".");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that arrives before onEnable got as far as creating the
        // manager.
        if (orbManager != null) {
            orbManager.shutdown();
        }
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public XPHandler getXpHandler() {
        return xpHandler;
    }
}
