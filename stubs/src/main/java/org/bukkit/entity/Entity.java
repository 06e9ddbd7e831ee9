// Stand-in for the Paper API: an entity with no physics; it stays where it is put.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/**
 * A class here, while Entity in Paper is an interface.
 */
public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer persistentDataContainer = new PersistentDataContainer();
    private Location location;
    private Vector velocity = new Vector(0.0D, 0.0D, 0.0D);
    private boolean removed;

    public Entity(Location location) {
        this.location = location;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.world();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    public boolean isInWorld() {
        return !removed;
    }

    public boolean isTicking() {
        return !removed;
    }

    // Nothing falls: an entity never given a velocity lies on the ground, one given a velocity is airborne.
    public boolean isOnGround() {
        return velocity.lengthSquared() == 0.0D;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }

    /**
     * Returns nothing here, while Paper's teleport returns whether it succeeded.
     */
    public void teleport(Location to) {
        getWorld().removeEntity(this);
        location = to;
        to.world().addEntity(this);
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity other : getWorld().getEntitiesByClass(Entity.class)) {
            Location at = other.getLocation();
            if (other != this && Math.abs(at.x() - location.x()) <= x
                    && Math.abs(at.y() - location.y()) <= y && Math.abs(at.z() - location.z()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentDataContainer;
    }
}
