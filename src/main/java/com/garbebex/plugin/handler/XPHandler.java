/*
 * Grants and boosts experience taken from orbs. findNearestEligiblePlayer picks the closest
 * living, non-spectator player within a radius of an orb, and grantExperience gives that orb's XP
 * straight to a player, multiplied when the world enables boosting and the orb carries a marker
 * byte that markBoostEligible writes into its persistent data. The listener applies the same
 * multiplier when a player picks up a marked orb normally, so the boost holds on both paths.
 */
package com.garbebex.plugin.handler;

import com.garbebex.plugin.GarbeBexPlugin;
import com.garbebex.plugin.config.WorldSettings;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.persistence.PersistentDataType;

public final class XPHandler implements Listener {

    private final GarbeBexPlugin plugin;
    private final NamespacedKey boostKey;

    public XPHandler(GarbeBexPlugin plugin) {
        this.plugin = plugin;
        this.boostKey = new NamespacedKey(plugin, "boost-eligible");
    }

    /**
     * Linear scan of the orb's world using squared distances to avoid square roots; radius 1.75
     * compares against 3.0625. The strict less-than keeps the first player found on ties, and null
     * is returned when nobody is in range.
     */
    public Player findNearestEligiblePlayer(ExperienceOrb orb, double radius) {
        double radiusSquared = radius * radius;
        Player nearest = null;
        double nearestDistanceSquared = Double.MAX_VALUE;
        Location center = orb.getLocation();

        for (Player player : orb.getWorld().getPlayers()) {
            if (!isCollectiblePlayer(player)) {
                continue;
            }

            double distanceSquared = player.getLocation().distanceSquared(center);
            if (distanceSquared <= radiusSquared && distanceSquared < nearestDistanceSquared) {
                nearest = player;
                nearestDistanceSquared = distanceSquared;
            }
        }

        return nearest;
    }

    public void grantExperience(Player player, ExperienceOrb orb, WorldSettings settings) {
        int experience = orb.getExperience();
        if (settings.isXpBoostEnabled() && isBoostEligible(orb)) {
            experience = applyBoost(experience, settings.getXpBoostMultiplier());
        }

        // The second argument lets the XP repair mending gear first, as a normal pickup would.
        player.giveExp(experience, true);
        // Raises the pickup cooldown to at least 2 ticks without shortening a longer one already
        // set.
        player.setExpCooldown(Math.max(player.getExpCooldown(), 2));

        if (settings.isDebugMode()) {
            plugin.getLogger().info(String.format(
                    Locale.ROOT,
                    "[debug] Granted %d XP to %s from orb %s in world %s",
                    experience,
                    player.getName(),
                    orb.getUniqueId(),
                    player.getWorld().getName()
            ));
        }
    }

    public void markBoostEligible(ExperienceOrb orb) {
        orb.getPersistentDataContainer().set(boostKey, PersistentDataType.BYTE, (byte) 1);
    }

    public boolean isBoostEligible(ExperienceOrb orb) {
        Byte value = orb.getPersistentDataContainer().get(boostKey, PersistentDataType.BYTE);
        // A missing key or any byte other than 1 means not eligible.
        return value != null && value == 1;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerExpChange(PlayerExpChangeEvent event) {
        // Only XP whose source is an orb is touched; any other source passes through unchanged.
        if (!(event.getSource() instanceof ExperienceOrb orb)) {
            return;
        }

        WorldSettings settings = plugin.getConfigManager().getSettings(orb.getWorld());
        if (!settings.isXpBoostEnabled() || !isBoostEligible(orb)) {
            return;
        }

        int originalAmount = event.getAmount();
        int boosted = applyBoost(originalAmount, settings.getXpBoostMultiplier());
        // Rounding can leave the amount unchanged, e.g. 1 XP × 1.25 = 1.25 rounds to 1, so the
        // event is left alone.
        if (boosted == originalAmount) {
            return;
        }

        event.setAmount(boosted);
        if (settings.isDebugMode()) {
            plugin.getLogger().info(String.format(
                    Locale.ROOT,
                    "[debug] Boosted vanilla XP pickup from %d to %d for %s using orb %s",
                    originalAmount,
                    boosted,
                    event.getPlayer().getName(),
                    orb.getUniqueId()
            ));
        }
    }

    private boolean isCollectiblePlayer(Player player) {
        return player.isValid() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR;
    }

    private int applyBoost(int amount, double multiplier) {
        // Rounds the product to the nearest whole number and clamps it to 0 through
        // Integer.MAX_VALUE; 10 × 1.25 = 12.5 rounds to 13.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, Math.round(amount * multiplier)));
    }
}
