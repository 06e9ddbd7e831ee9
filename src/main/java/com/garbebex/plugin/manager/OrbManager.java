/*
 * Periodically scans the experience orbs of every loaded world and, following per-world settings,
 * merges nearby grounded or slow orbs into one, splits orbs above a per-orb experience cap into
 * several, and hands orbs near an eligible player straight to that player. start schedules a
 * MergeTask whose runs call runCycle, which throttles each world by the wall-clock time stored in
 * a map keyed by world name. processWorld then walks the orbs, calling mergeNearbyOrbs or
 * enforceCap before the instant-collect step. Counters gathered over one cycle feed an optional
 * debug summary, and shutdown cancels the task and forgets the timestamps.
 */
package com.garbebex.plugin.manager;

import com.garbebex.plugin.GarbeBexPlugin;
import com.garbebex.plugin.config.WorldSettings;
import com.garbebex.plugin.handler.XPHandler;
import com.garbebex.plugin.task.MergeTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class OrbManager {

    // Airborne orbs moving faster than this (squared speed) are not merged.
    private static final double SMART_MERGE_MAX_SPEED_SQUARED = 0.0225D;

    private final GarbeBexPlugin plugin;
    private final XPHandler xpHandler;
    /**
     * Wall-clock milliseconds of the last processed pass per world name; clearing it means every
     * world is processed on the first run after a restart.
     */
    private final Map<String, Long> lastProcessedAt = new HashMap<>();

    /**
     * Holds the repeating task so shutdown can cancel it; null before start and after shutdown.
     */
    private BukkitTask scheduledTask;

    public OrbManager(GarbeBexPlugin plugin, XPHandler xpHandler) {
        this.plugin = plugin;
        this.xpHandler = xpHandler;
    }

    /**
     * Delay and period both equal the minimum interval, so per-world intervals take effect only on
     * these ticks: with a 20-tick period and a 3-second world interval, the world is processed on
     * the first run at least 3000 ms after its previous one.
     */
    public void start() {
        long intervalTicks = plugin.getConfigManager().getMinimumIntervalTicks();
        this.scheduledTask = new MergeTask(this).runTaskTimer(plugin, intervalTicks, intervalTicks);
    }

    public void shutdown() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
        lastProcessedAt.clear();
    }

    /**
     * One stats object and one debug flag span all worlds, so the summary line reports totals for
     * the whole cycle.
     */
    public void runCycle() {
        long startedAt = System.nanoTime();
        ProcessingStats stats = new ProcessingStats();
        long now = System.currentTimeMillis();
        boolean debugEnabled = plugin.getConfigManager().getGlobalSettings().isDebugMode();

        for (World world : Bukkit.getWorlds()) {
            WorldSettings settings = plugin.getConfigManager().getSettings(world);
            if (!shouldProcessWorld(settings)) {
                continue;
            }
            // Set before the interval check, so a world that is due-skipped can still switch on
            // the summary, which may then report zero counts.
            debugEnabled = debugEnabled || settings.isDebugMode();

            // A world never seen defaults to 0, so it is always due; an interval of 0 makes every
            // run process it.
            long lastRun = lastProcessedAt.getOrDefault(world.getName(), 0L);
            if (now - lastRun < settings.getMergeIntervalSeconds() * 1000L) {
                continue;
            }

            // Stamped before processing, so the interval counts from the start of this world's
            // pass.
            lastProcessedAt.put(world.getName(), now);
            processWorld(world, settings, stats);
        }

        if (debugEnabled) {
            long elapsedMicros = (System.nanoTime() - startedAt) / 1000L;
            plugin.getLogger().info(String.format(
                Locale.ROOT,
                "[debug] Scan complete in %dus: scanned=%d mergedGroups=%d mergedOrbs=%d instantCollected=%d capSplits=%d",
                elapsedMicros,
                stats.scannedOrbs,
                stats.mergeGroups,
                stats.mergedOrbs,
                stats.instantCollected,
                stats.capSplits
            ));
        }
    }

    /**
     * A world is skipped only when merging, instant collect and the cap are all off.
     */
    private boolean shouldProcessWorld(WorldSettings settings) {
        return settings.isMergingEnabled()
            || settings.isInstantCollectEnabled()
            || settings.getMaxXpPerOrb() > 0;
    }

    private void processWorld(World world, WorldSettings settings, ProcessingStats stats) {
        Collection<ExperienceOrb> orbs = world.getEntitiesByClass(ExperienceOrb.class);
        if (orbs.isEmpty()) {
            return;
        }

        // Orbs already merged away or handled during this pass.
        Set<UUID> handledInCycle = new HashSet<>(Math.max(16, orbs.size()));
        stats.scannedOrbs += orbs.size();

        for (ExperienceOrb orb : orbs) {
            if (!shouldProcessOrb(orb, settings) || handledInCycle.contains(orb.getUniqueId())) {
                continue;
            }

            ExperienceOrb activeOrb = orb;
            // The merge path applies the cap itself; the else branch only caps when merging is
            // off.
            if (settings.isMergingEnabled()) {
                activeOrb = mergeNearbyOrbs(activeOrb, settings, handledInCycle, stats);
                if (activeOrb == null) {
                    continue;
                }
            } else if (settings.getMaxXpPerOrb() > 0 && activeOrb.getExperience() > settings.getMaxXpPerOrb()) {
                activeOrb = enforceCap(activeOrb, activeOrb.getExperience(), false, settings, stats);
                if (activeOrb == null) {
                    continue;
                }
            }

            handledInCycle.add(activeOrb.getUniqueId());

            // Re-checks the orb, which merging or capping may have changed, before granting it.
            if (!settings.isInstantCollectEnabled() || !shouldProcessOrb(activeOrb, settings)) {
                continue;
            }

            Player target = xpHandler.findNearestEligiblePlayer(activeOrb, settings.getInstantCollectRadius());
            if (target == null) {
                continue;
            }

            xpHandler.grantExperience(target, activeOrb, settings);
            // Removed after granting so the same experience cannot also be picked up normally.
            activeOrb.remove();
            stats.instantCollected++;
            if (settings.isDebugMode()) {
                plugin.getLogger().info(String.format(
                    Locale.ROOT,
                    "[debug] Instantly collected orb %s for %s in %s",
                    activeOrb.getUniqueId(),
                    target.getName(),
                    world.getName()
                ));
            }
        }
    }

    /**
     * Returns the seed orb, updated with the merged experience and possibly capped; absorbed
     * candidates are removed from the world.
     */
    private ExperienceOrb mergeNearbyOrbs(
        ExperienceOrb seedOrb,
        WorldSettings settings,
        Set<UUID> handledInCycle,
        ProcessingStats stats
    ) {
        // A seed that cannot merge, including one already at or over the cap, still gets the cap
        // applied.
        if (!shouldMerge(seedOrb, settings)) {
            if (settings.getMaxXpPerOrb() > 0 && seedOrb.getExperience() > settings.getMaxXpPerOrb()) {
                return enforceCap(seedOrb, seedOrb.getExperience(), false, settings, stats);
            }
            return seedOrb;
        }

        double radius = settings.getMergeRadius();
        double radiusSquared = radius * radius;
        List<ExperienceOrb> candidates = new ArrayList<>();
        Location seedLocation = seedOrb.getLocation();
        int mergedExperience = seedOrb.getExperience();
        // A count of zero is treated as one so every absorbed orb adds at least one to the total.
        int mergedCount = Math.max(1, seedOrb.getCount());

        // getNearbyEntities searches a box, and the distance check below trims it to a sphere:
        // with radius 2 an orb at offset (2,2,2) has squared distance 12, above 4, and is skipped.
        for (Entity entity : seedOrb.getNearbyEntities(radius, radius, radius)) {
            if (!(entity instanceof ExperienceOrb candidate)) {
                continue;
            }

            if (candidate.getUniqueId().equals(seedOrb.getUniqueId())
                || handledInCycle.contains(candidate.getUniqueId())
                || !shouldMerge(candidate, settings)
                || seedLocation.distanceSquared(candidate.getLocation()) > radiusSquared) {
                continue;
            }

            candidates.add(candidate);
            // Marked handled at once so a later seed in this pass cannot absorb it again.
            handledInCycle.add(candidate.getUniqueId());
            // Saturating sums keep a large total from wrapping negative.
            mergedExperience = saturatingAdd(mergedExperience, candidate.getExperience());
            mergedCount = saturatingAdd(mergedCount, Math.max(1, candidate.getCount()));
        }

        if (candidates.isEmpty()) {
            if (settings.getMaxXpPerOrb() > 0 && mergedExperience > settings.getMaxXpPerOrb()) {
                return enforceCap(seedOrb, mergedExperience, false, settings, stats);
            }
            return seedOrb;
        }

        // Removal waits until collection is finished; the isValid guard skips orbs already gone.
        for (ExperienceOrb candidate : candidates) {
            if (candidate.isValid()) {
                candidate.remove();
            }
        }

        seedOrb.setExperience(mergedExperience);
        // Candidates are each below the cap, but their sum may exceed it and is split below.
        seedOrb.setCount(mergedCount);
        if (settings.isXpBoostEnabled()) {
            xpHandler.markBoostEligible(seedOrb);
        }

        if (settings.isMergeAnimationsEnabled()) {
            seedOrb.getWorld().spawnParticle(
                Particle.ENCHANT,
                seedLocation,
                Math.min(8, 2 + candidates.size()),
                0.2D,
                0.2D,
                0.2D,
                0.01D
            );
        }

        stats.mergeGroups++;
        stats.mergedOrbs += candidates.size();
        if (settings.isDebugMode()) {
            plugin.getLogger().info(String.format(
                Locale.ROOT,
                "[debug] Merged %d nearby orbs into %s (xp=%d, count=%d) in %s",
                candidates.size(),
                seedOrb.getUniqueId(),
                mergedExperience,
                mergedCount,
                seedOrb.getWorld().getName()
            ));
        }

        if (settings.getMaxXpPerOrb() > 0 && mergedExperience > settings.getMaxXpPerOrb()) {
            return enforceCap(seedOrb, mergedExperience, true, settings, stats);
        }

        return seedOrb;
    }

    // Splits the total experience into orbs of at most the configured cap; the original orb keeps the first part.
    private ExperienceOrb enforceCap(ExperienceOrb orb, int totalExperience, boolean boostedByMerge, WorldSettings settings, ProcessingStats stats) {
        int maxXpPerOrb = settings.getMaxXpPerOrb();
        // The fast path still writes the total so callers can pass a merged sum that fits.
        if (maxXpPerOrb <= 0 || totalExperience <= maxXpPerOrb) {
            orb.setExperience(totalExperience);
            if (boostedByMerge && settings.isXpBoostEnabled()) {
                xpHandler.markBoostEligible(orb);
            }
            return orb;
        }

        Location baseLocation = orb.getLocation();
        // Spawned pieces share a quarter of the original velocity, which keeps them near where the
        // original was.
        Vector baseVelocity = orb.getVelocity().clone().multiply(0.25D);
        int remaining = totalExperience;
        boolean first = true;
        int extraOrbs = 0;

        while (remaining > 0) {
            int chunk = Math.min(maxXpPerOrb, remaining);
            if (first) {
                orb.setExperience(chunk);
                // Count is reset to 1, so the merged count set earlier does not survive a split.
                orb.setCount(1);
                if (boostedByMerge && settings.isXpBoostEnabled()) {
                    xpHandler.markBoostEligible(orb);
                }
                first = false;
            } else {
                // The spawn callback sets experience, count and velocity before the orb is added
                // to the world.
                ExperienceOrb spawned = orb.getWorld().spawn(baseLocation, ExperienceOrb.class, splitOrb -> {
                    splitOrb.setExperience(chunk);
                    splitOrb.setCount(1);
                    splitOrb.setVelocity(baseVelocity);
                });
                if (boostedByMerge && settings.isXpBoostEnabled()) {
                    xpHandler.markBoostEligible(spawned);
                }
                extraOrbs++;
            }
            remaining -= chunk;
        }

        stats.capSplits += extraOrbs;
        if (settings.isDebugMode()) {
            plugin.getLogger().info(String.format(
                Locale.ROOT,
                "[debug] Applied cap %d to orb %s and spawned %d extra orbs in %s",
                maxXpPerOrb,
                orb.getUniqueId(),
                extraOrbs,
                orb.getWorld().getName()
            ));
        }
        return orb;
    }

    /**
     * Null, invalid, dead or unloaded orbs are never processed; with duplication prevention on,
     * the orb must also be ticking.
     */
    private boolean shouldProcessOrb(ExperienceOrb orb, WorldSettings settings) {
        if (orb == null || !orb.isValid() || orb.isDead() || !orb.isInWorld()) {
            return false;
        }
        if (settings.isPreventOrbDuplicationEnabled()) {
            return orb.isTicking();
        }
        return true;
    }

    private boolean shouldMerge(ExperienceOrb orb, WorldSettings settings) {
        // An orb exactly at the cap is not merged: with cap 100, an orb of 100 returns false.
        if (settings.getMaxXpPerOrb() > 0 && orb.getExperience() >= settings.getMaxXpPerOrb()) {
            return false;
        }
        if (!shouldProcessOrb(orb, settings) || orb.getExperience() < settings.getMinXpToMerge()) {
            return false;
        }
        // Grounded orbs always qualify; airborne ones only when slow enough.
        if (orb.isOnGround()) {
            return true;
        }
        Vector velocity = orb.getVelocity();
        return velocity.lengthSquared() <= SMART_MERGE_MAX_SPEED_SQUARED;
    }

    private int saturatingAdd(int left, int right) {
        long result = (long) left + right;
        // Clamps instead of overflowing: Integer.MAX_VALUE plus 5 yields Integer.MAX_VALUE.
        if (result >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (result <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) result;
    }

    /**
     * Counters created fresh in each runCycle and shared by every world processed in it.
     */
    private static final class ProcessingStats {
        private int scannedOrbs;
        private int mergeGroups;
        private int mergedOrbs;
        private int instantCollected;
        private int capSplits;
    }
}
