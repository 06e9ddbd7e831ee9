// Stand-in for the Paper API: a world is the list of its entities; there are no chunks or blocks.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;

public final class World {

    private final String name;
    private final PrintStream console;
    private final List<Entity> entities = new ArrayList<>();

    public World(String name, PrintStream console) {
        this.name = name;
        this.console = console;
    }

    public String getName() {
        return name;
    }

    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class);
    }

    /**
     * A new list each call, so callers may remove and spawn entities while they iterate.
     */
    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * The setup runs before the entity joins the world. Only orbs are spawned this way.
     */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        T entity = type.cast(new ExperienceOrb(location));
        setup.accept(entity);
        addEntity(entity);
        return entity;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    // No renderer: one console line says what a player would see.
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        console.println(String.format(Locale.ROOT, "[particle] %s x%d in %s at %.1f %.1f %.1f",
                particle, count, name, location.x(), location.y(), location.z()));
    }
}
