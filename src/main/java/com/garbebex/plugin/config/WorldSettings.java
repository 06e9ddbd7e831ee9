/*
 * Immutable holder of one resolved set of XP-orb settings, built by ConfigManager for either the
 * global scope or one world's override. Every field is final and set once in the constructor, and
 * the loader has already checked each value against its range, so consumers read them without
 * further validation.
 */
package com.garbebex.plugin.config;

public final class WorldSettings {

    /**
     * Validated to 0.25–32 by the loader.
     */
    private final double mergeRadius;
    /**
     * At least 1, as the loader rejects anything lower.
     */
    private final int minXpToMerge;
    /**
     * 1 to 300 seconds; ConfigManager turns the smallest of these over all settings into its tick
     * interval.
     */
    private final int mergeIntervalSeconds;
    /**
     * 0 to 32, compared by the loader's range check only.
     */
    private final double instantCollectRadius;
    private final boolean enableInstantCollect;
    private final boolean enableMerging;
    /**
     * 1 to 100, and XPHandler applies it only when enableXpBoost is true and the orb carries its
     * boost marker.
     */
    private final double xpBoostMultiplier;
    private final boolean enableXpBoost;
    private final boolean enableMergeAnimations;
    private final boolean preventOrbDuplication;
    /**
     * Zero is the built-in default and the lowest accepted value; no upper bound beyond int.
     */
    private final int maxXpPerOrb;
    /**
     * When true, XPHandler logs each direct grant and each boosted pickup.
     */
    private final boolean debugMode;

    public WorldSettings(double mergeRadius,
                         int minXpToMerge,
                         int mergeIntervalSeconds,
                         double instantCollectRadius,
                         boolean enableInstantCollect,
                         boolean enableMerging,
                         double xpBoostMultiplier,
                         boolean enableXpBoost,
                         boolean enableMergeAnimations,
                         boolean preventOrbDuplication,
                         int maxXpPerOrb,
                         boolean debugMode) {
        this.mergeRadius = mergeRadius;
        this.minXpToMerge = minXpToMerge;
        this.mergeIntervalSeconds = mergeIntervalSeconds;
        this.instantCollectRadius = instantCollectRadius;
        this.enableInstantCollect = enableInstantCollect;
        this.enableMerging = enableMerging;
        this.xpBoostMultiplier = xpBoostMultiplier;
        this.enableXpBoost = enableXpBoost;
        this.enableMergeAnimations = enableMergeAnimations;
        this.preventOrbDuplication = preventOrbDuplication;
        this.maxXpPerOrb = maxXpPerOrb;
        this.debugMode = debugMode;
    }

    public double getMergeRadius() {
        return mergeRadius;
    }

    public int getMinXpToMerge() {
        return minXpToMerge;
    }

    public int getMergeIntervalSeconds() {
        return mergeIntervalSeconds;
    }

    public double getInstantCollectRadius() {
        return instantCollectRadius;
    }

    public boolean isInstantCollectEnabled() {
        return enableInstantCollect;
    }

    public boolean isMergingEnabled() {
        return enableMerging;
    }

    public double getXpBoostMultiplier() {
        return xpBoostMultiplier;
    }

    public boolean isXpBoostEnabled() {
        return enableXpBoost;
    }

    public boolean isMergeAnimationsEnabled() {
        return enableMergeAnimations;
    }

    public boolean isPreventOrbDuplicationEnabled() {
        return preventOrbDuplication;
    }

    public int getMaxXpPerOrb() {
        return maxXpPerOrb;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
