// Stand-in for the Paper server: worlds of entities, the plug-ins from plugins/, a scheduler of
// 20 ticks a second and a console that reads commands from standard input. No chunks, physics,
// network or players that connect.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

/**
 * A class here, while org.bukkit.Server in Paper is an interface that the server implements.
 */
public final class Server {

    private final File folder;
    private final PrintStream console;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public Server(File folder, PrintStream console) {
        this.folder = folder;
        this.console = console;
        Bukkit.setServer(this);
        worlds.put("world", new World("world", console));
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.enablePlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!server.execute(line)) {
                return;
            }
        }
        server.stop();
    }

    /**
     * Loads the plug-in that the loader's plugin.yml names, as Paper does, and enables it.
     */
    public void enablePlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(name, this, new File(folder, "plugins/" + name), console);
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            console.println("Disabling " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * A fixed version string, while Paper reports the version it actually runs.
     */
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    /**
     * Paper's Server has no such method; tasks there go through the BukkitScheduler.
     */
    public BukkitTask schedule(Runnable task, long delayTicks, long periodTicks) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + delayTicks, periodTicks);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Runs one console command; false after stop. A line it cannot read gets a one-line error.
     */
    public boolean execute(String line) {
        String[] args = line.trim().split("\\s+");
        try {
            switch (args[0]) {
                case "world" -> worlds.putIfAbsent(args[1], new World(args[1], console));
                case "player" -> placePlayer(args);
                case "orb" -> spawnOrb(args);
                case "wait" -> runTicks(Math.round(Double.parseDouble(args[1]) * 20.0D));
                case "pickup" -> pickup(findPlayer(args[1])
                        .orElseThrow(() -> new IllegalArgumentException("no player " + args[1])));
                case "list" -> list();
                case "stop" -> {
                    stop();
                    return false;
                }
                case "" -> {
                }
                default -> throw new IllegalArgumentException("unknown command");
            }
        } catch (RuntimeException e) {
            console.println("Error in '" + line.trim() + "': " + e.getMessage());
        }
        return true;
    }

    private void placePlayer(String[] args) {
        Location location = location(args, 2);
        Player player = findPlayer(args[1]).orElse(null);
        if (player == null) {
            player = new Player(args[1], location);
            location.world().addEntity(player);
        } else {
            player.teleport(location);
        }
        if (args.length > 6) {
            player.setGameMode(GameMode.valueOf(args[6].toUpperCase(Locale.ROOT)));
        }
    }

    private void spawnOrb(String[] args) {
        Location location = location(args, 1);
        int experience = Integer.parseInt(args[5]);
        Vector velocity = args.length > 6 ? new Vector(Double.parseDouble(args[6]),
                Double.parseDouble(args[7]), Double.parseDouble(args[8])) : null;
        location.world().spawn(location, ExperienceOrb.class, orb -> {
            orb.setExperience(experience);
            if (velocity != null) {
                orb.setVelocity(velocity);
            }
        });
    }

    // The vanilla pickup: the listeners may change the amount before the player gets it.
    private void pickup(Player player) {
        // The nearest orb is taken at any distance, and the player's XP cooldown is not checked.
        // In vanilla, the orb must touch the player and the cooldown must be zero.
        ExperienceOrb orb = player.getWorld().getEntitiesByClass(ExperienceOrb.class).stream()
                .min(Comparator.comparingDouble(found -> found.getLocation().distanceSquared(player.getLocation())))
                .orElseThrow(() -> new IllegalArgumentException("no orb in " + player.getWorld().getName()));
        PlayerExpChangeEvent event = new PlayerExpChangeEvent(player, orb, orb.getExperience());
        pluginManager.callEvent(event);
        player.giveExp(event.getAmount(), true);
        orb.remove();
        console.println(player.getName() + " picked up " + event.getAmount() + " XP");
    }

    private void list() {
        for (World world : worlds.values()) {
            for (ExperienceOrb orb : world.getEntitiesByClass(ExperienceOrb.class)) {
                Location at = orb.getLocation();
                console.println(String.format(Locale.ROOT, "orb %s %s %.1f %.1f %.1f xp=%d count=%d", orb.getUniqueId(),
                        world.getName(), at.x(), at.y(), at.z(), orb.getExperience(), orb.getCount()));
            }
            for (Player player : world.getPlayers()) {
                console.println(String.format(Locale.ROOT, "player %s %s xp=%d",
                        player.getName(), world.getName(), player.getTotalExperience()));
            }
        }
    }

    // Ticks take real time, since the plug-in measures its intervals with the clock.
    private void runTicks(long ticks) {
        for (long i = 0L; i < ticks; i++) {
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            currentTick++;
            for (BukkitTask task : List.copyOf(tasks)) {
                if (!task.runIfDue(currentTick)) {
                    tasks.remove(task);
                }
            }
        }
    }

    private Optional<Player> findPlayer(String name) {
        return worlds.values().stream().flatMap(world -> world.getPlayers().stream())
                .filter(found -> found.getName().equals(name)).findFirst();
    }

    private Location location(String[] args, int worldIndex) {
        World world = worlds.get(args[worldIndex]);
        if (world == null) {
            throw new IllegalArgumentException("no world " + args[worldIndex]);
        }
        return new Location(world, Double.parseDouble(args[worldIndex + 1]),
                Double.parseDouble(args[worldIndex + 2]), Double.parseDouble(args[worldIndex + 3]));
    }
}
