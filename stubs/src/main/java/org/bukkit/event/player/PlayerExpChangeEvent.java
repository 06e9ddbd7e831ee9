// Stand-in for the Paper API: a player is about to get XP, from an orb when source is one.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PlayerExpChangeEvent {

    private final Player player;
    private final Entity source;
    private int amount;

    public PlayerExpChangeEvent(Player player, Entity source, int amount) {
        this.player = player;
        this.source = source;
        this.amount = amount;
    }

    public Player getPlayer() {
        return player;
    }

    public Entity getSource() {
        return source;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
}
