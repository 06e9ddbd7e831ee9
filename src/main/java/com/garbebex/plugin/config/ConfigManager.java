/*
 * Reads the plugin config into immutable WorldSettings: one global set from the top-level keys
 * (reported as "global" in warnings) and one override per subsection under "world-settings", whose
 * missing keys inherit the global values. Each value goes through a typed, range-checked getter
 * that logs a warning and uses the fallback when a present value has the wrong type or is out of
 * range. load() must run before any getter is used; each call rereads the file, replaces both
 * settings and the override map, and recomputes the shortest merge interval in ticks.
 */
package com.garbebex.plugin.config;

import com.garbebex.plugin.GarbeBexPlugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class ConfigManager {

    private static final double DEFAULT_MERGE_RADIUS = 3.0D;
    private static final int DEFAULT_MIN_XP_TO_MERGE = 2;
    private static final int DEFAULT_MERGE_INTERVAL_SECONDS = 1;
    private static final double DEFAULT_INSTANT_COLLECT_RADIUS = 1.75D;
    private static final boolean DEFAULT_ENABLE_INSTANT_COLLECT = true;
    private static final boolean DEFAULT_ENABLE_MERGING = true;
    private static final double DEFAULT_XP_BOOST_MULTIPLIER = 1.25D;
    private static final boolean DEFAULT_ENABLE_XP_BOOST = false;
    private static final boolean DEFAULT_ENABLE_MERGE_ANIMATIONS = true;
    private static final boolean DEFAULT_PREVENT_ORB_DUPLICATION = true;
    private static final int DEFAULT_MAX_XP_PER_ORB = 0;
    private static final boolean DEFAULT_DEBUG_MODE = false;

    private final GarbeBexPlugin plugin;
    private final Logger logger;

    private WorldSettings globalSettings;
    /**
     * Before the first load() this is empty and globalSettings is null, so getSettings would
     * return null.
     */
    private Map<String, WorldSettings> worldSettings = Collections.emptyMap();
    /**
     * Shortest merge interval over global and all world settings, at 20 ticks per second, never
     * below 20.
     */
    private long minimumIntervalTicks = 20L;

    public ConfigManager(GarbeBexPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
    }

    public void load() {
        // Rereading from disk lets a later load() call pick up edits made to the file while the
        // server runs.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        globalSettings = loadSettings(config, null, "global");

        Map<String, WorldSettings> overrides = new HashMap<>();
        ConfigurationSection worldSection = config.getConfigurationSection("world-settings");
        if (worldSection != null) {
            for (String worldName : worldSection.getKeys(false)) {
                ConfigurationSection section = worldSection.getConfigurationSection(worldName);
                // Keys under world-settings whose value is not a section, such as a plain number,
                // are skipped without a warning.
                if (section == null) {
                    continue;
                }
                // Using the global settings as fallback means an absent key inherits the global
                // value, and an invalid one also gets the global value rather than the built-in
                // default.
                overrides.put(worldName, loadSettings(section, globalSettings, "world-settings." + worldName));
            }
        }

        // The new map replaces the old one whole, and the minimum is computed only afterward
        // because it reads this new map.
        worldSettings = Collections.unmodifiableMap(overrides);
        minimumIntervalTicks = computeMinimumIntervalTicks();
    }

    public WorldSettings getGlobalSettings() {
        return globalSettings;
    }

    /**
     * Lookup is by exact world name; any world without an override section gets the shared global
     * settings object.
     */
    public WorldSettings getSettings(World world) {
        return worldSettings.getOrDefault(world.getName(), globalSettings);
    }

    public long getMinimumIntervalTicks() {
        return minimumIntervalTicks;
    }

    /**
     * Example: global 5 s and one world with 2 s gives a minimum of 2, so 40 ticks; since every
     * interval is validated to 1–300 s, the result lies between 20 and 6000.
     */
    private long computeMinimumIntervalTicks() {
        int smallestIntervalSeconds = globalSettings.getMergeIntervalSeconds();
        for (WorldSettings settings : worldSettings.values()) {
            smallestIntervalSeconds = Math.min(smallestIntervalSeconds, settings.getMergeIntervalSeconds());
        }
        return Math.max(20L, smallestIntervalSeconds * 20L);
    }

    /**
     * Each default is the parent's value when a fallback is given, else the built-in constant.
     * Accepted ranges are radius 0.25–32, min XP at least 1, interval 1–300 s, collect radius
     * 0–32, multiplier 1–100 and max XP per orb at least 0.
     */
    private WorldSettings loadSettings(ConfigurationSection section, WorldSettings fallback, String path) {
        double mergeRadius = getDouble(section, "merge-radius", fallback != null ? fallback.getMergeRadius() : DEFAULT_MERGE_RADIUS,
                0.25D, 32.0D, path);
        int minXpToMerge = getInt(section, "min-xp-to-merge",
                fallback != null ? fallback.getMinXpToMerge() : DEFAULT_MIN_XP_TO_MERGE, 1, Integer.MAX_VALUE, path);
        int mergeIntervalSeconds = getInt(section, "merge-interval-seconds",
                fallback != null ? fallback.getMergeIntervalSeconds() : DEFAULT_MERGE_INTERVAL_SECONDS, 1, 300, path);
        double instantCollectRadius = getDouble(section, "instant-collect-radius",
                fallback != null ? fallback.getInstantCollectRadius() : DEFAULT_INSTANT_COLLECT_RADIUS, 0.0D, 32.0D, path);
        boolean instantCollect = getBoolean(section, "enable-instant-collect",
                fallback != null ? fallback.isInstantCollectEnabled() : DEFAULT_ENABLE_INSTANT_COLLECT, path);
        boolean merging = getBoolean(section, "enable-merging",
                fallback != null ? fallback.isMergingEnabled() : DEFAULT_ENABLE_MERGING, path);
        double xpBoostMultiplier = getDouble(section, "xp-boost-multiplier",
                fallback != null ? fallback.getXpBoostMultiplier() : DEFAULT_XP_BOOST_MULTIPLIER, 1.0D, 100.0D, path);
        boolean xpBoostEnabled = getBoolean(section, "enable-xp-boost",
                fallback != null ? fallback.isXpBoostEnabled() : DEFAULT_ENABLE_XP_BOOST, path);
        boolean mergeAnimations = getBoolean(section, "enable-merge-animations",
                fallback != null ? fallback.isMergeAnimationsEnabled() : DEFAULT_ENABLE_MERGE_ANIMATIONS, path);
        boolean preventDuplication = getBoolean(section, "prevent-orb-duplication",
                fallback != null ? fallback.isPreventOrbDuplicationEnabled() : DEFAULT_PREVENT_ORB_DUPLICATION, path);
        int maxXpPerOrb = getInt(section, "max-xp-per-orb",
                fallback != null ? fallback.getMaxXpPerOrb() : DEFAULT_MAX_XP_PER_ORB, 0, Integer.MAX_VALUE, path);
        boolean debugMode = getBoolean(section, "debug-mode",
                fallback != null ? fallback.isDebugMode() : DEFAULT_DEBUG_MODE, path);

        return new WorldSettings(
                mergeRadius,
                minXpToMerge,
                mergeIntervalSeconds,
                instantCollectRadius,
                instantCollect,
                merging,
                xpBoostMultiplier,
                xpBoostEnabled,
                mergeAnimations,
                preventDuplication,
                maxXpPerOrb,
                debugMode
        );
    }

    private double getDouble(ConfigurationSection section, String key, double fallback, double min, double max, String path) {
        // An absent key returns the fallback silently; only present but invalid values are logged.
        if (!section.isSet(key)) {
            return fallback;
        }

        Object raw = section.get(key);
        // Any Number is accepted, so an integer 3 reads as 3.0, while a quoted "3" is a String and
        // falls back.
        if (!(raw instanceof Number number)) {
            logValidation(path, key, raw, fallback, "number");
            return fallback;
        }

        double value = number.doubleValue();
        if (value < min || value > max) {
            logValidation(path, key, value, fallback, "range " + min + " to " + max);
            return fallback;
        }
        return value;
    }

    private int getInt(ConfigurationSection section, String key, int fallback, int min, int max, String path) {
        if (!section.isSet(key)) {
            return fallback;
        }

        Object raw = section.get(key);
        if (!(raw instanceof Number number)) {
            logValidation(path, key, raw, fallback, "integer");
            return fallback;
        }

        // intValue truncates decimals, so 2.9 is read as 2 before the range check.
        int value = number.intValue();
        if (value < min || value > max) {
            logValidation(path, key, value, fallback, "range " + min + " to " + max);
            return fallback;
        }
        return value;
    }

    private boolean getBoolean(ConfigurationSection section, String key, boolean fallback, String path) {
        if (!section.isSet(key)) {
            return fallback;
        }

        Object raw = section.get(key);
        // Only a real boolean counts; a quoted "true" is a String and falls back with a warning.
        if (raw instanceof Boolean value) {
            return value;
        }

        logValidation(path, key, raw, fallback, "boolean");
        return fallback;
    }

    private void logValidation(String path, String key, Object raw, Object fallback, String expected) {
        logger.warning("Invalid config value at " + path + "." + key + " (" + raw + "), expected " + expected + ". Using fallback " + fallback + ".");
    }
}
