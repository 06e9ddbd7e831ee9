// Stand-in for the Paper API: a player is a name, a game mode and a total of XP; it has no items.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;

public final class Player extends Entity {

    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    private int totalExperience;
    private int expCooldown;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    // There is nothing to mend, so all of the amount goes to the total.
    public void giveExp(int amount, boolean applyMending) {
        totalExperience += amount;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public int getExpCooldown() {
        return expCooldown;
    }

    public void setExpCooldown(int ticks) {
        this.expCooldown = ticks;
    }
}
