// Stand-in for the Paper API: the base of a plug-in, with its logger and its config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public abstract class JavaPlugin {

    private String name;
    private Server server;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config = new FileConfiguration(Map.of());

    /**
     * Called by the server before onEnable, as Paper's loader does.
     */
    public final void init(String name, Server server, File dataFolder, PrintStream console) {
        this.name = name;
        this.server = server;
        this.dataFolder = dataFolder;
        // An anonymous logger per plug-in, so a second server in the same JVM does not print twice.
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                console.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
                console.flush();
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(bundled, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // A missing or unreadable file leaves an empty config, and the plug-in's own fallbacks apply.
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        Map<?, ?> values = Map.of();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    values = loaded;
                }
            } catch (IOException | YAMLException e) {
                logger.severe("Cannot load " + file + ": " + e.getMessage());
            }
        }
        config = new FileConfiguration(values);
    }

    public FileConfiguration getConfig() {
        return config;
    }
}
