package com.garbebex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test enables the plug-in from its plugin.yml in the stand-in server, types console commands
 * and reads the console. The timer's first cycle runs after one second of real time.
 */
final class GarbeBexPluginTest {

    @TempDir
    private Path folder;

    private Path configFile() {
        return folder.resolve("plugins/GarbeBex/config.yml");
    }

    private String run(String config, String... commands) throws Exception {
        // With null, an existing config.yml stays as it is, and the plug-in writes its bundled
        // default when there is none. Otherwise the given text replaces the file before the
        // plug-in is enabled.
        if (config != null) {
            Files.createDirectories(configFile().getParent());
            Files.writeString(configFile(), config);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Server server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        // The test class's loader finds plugin.yml and the bundled config.yml on the test
        // classpath.
        server.enablePlugin(getClass().getClassLoader());
        for (String command : commands) {
            // The result of execute is ignored, so commands after stop still run on the server,
            // now with its plug-ins disabled.
            server.execute(command);
        }
        // Holds everything printed during this run: command errors, log lines, particles and list
        // output.
        return out.toString(StandardCharsets.UTF_8);
    }

    // The "x y z xp=n count=n" part of each listed orb of one world, in list order.
    private static List<String> orbs(String output, String world) {
        // The limit of 4 keeps the rest of the line whole: "orb <id> world 0.0 64.0 0.0 xp=7
        // count=2" gives the id at index 1, the world at 2 and "0.0 64.0 0.0 xp=7 count=2" at 3.
        // Player lines start with "player " and are dropped.
        return output.lines().filter(line -> line.startsWith("orb ")).map(line -> line.split(" ", 4))
                .filter(parts -> parts[2].equals(world)).map(parts -> parts[3]).toList();
    }

    @Test
    void enableWritesMissingConfigMergesOnTimerAndStopsOnDisable() throws Exception {
        String output = run(null, "orb world 0 64 0 3", "orb world 1 64 0 4", "wait 1", "list", "stop",
                "orb world 20 64 0 5", "orb world 21 64 0 6", "wait 1.5", "list");

        assertTrue(output.contains("[INFO] [GarbeBex] GarbeBex enabled for Paper 1.21"));
        // No config was written, so the plug-in copied its bundled default into the folder.
        assertTrue(Files.readString(configFile()).contains("merge-radius: 3.0"));
        // The merged orb is printed by both list commands. The orbs at 20 and 21 are one block
        // apart, inside the radius of 3.0, yet stay apart because the timer stopped with the
        // plug-in.
        assertEquals(List.of("0.0 64.0 0.0 xp=7 count=2",
                "0.0 64.0 0.0 xp=7 count=2", "20.0 64.0 0.0 xp=5 count=1", "21.0 64.0 0.0 xp=6 count=1"),
                orbs(output, "world"));

        run("merge-radius: 0.5\n");
        // Enabling again leaves an existing config.yml exactly as written.
        assertEquals("merge-radius: 0.5\n", Files.readString(configFile()));
    }

    @Test
    void settingsReachTheirWorldAndInvalidValuesFallBack() throws Exception {
        String output = run("""
                merge-radius: "10"
                merge-interval-seconds: 301
                min-xp-to-merge: 4
                world-settings:
                  small:
                    merge-radius: 1.0
                  strict:
                    min-xp-to-merge: "1"
                    enable-merging: "true"
                """, "world small", "world strict", "orb world 0 64 0 5", "orb world 5 64 0 5",
                "orb small 0 64 0 5", "orb small 0.5 64 0 5", "orb small 5 64 0 5", "orb small 5.5 64 0 3",
                "orb strict 0 64 0 3", "orb strict 1 64 0 3", "wait 1", "list");

        // The radius is quoted, so YAML reads it as text and the number 10 is not accepted.
        assertTrue(output.contains("[WARNING] [GarbeBex] Invalid config value at global.merge-radius (10), "
                + "expected number. Using fallback 3.0."));
        assertTrue(output.contains("global.merge-interval-seconds (301), expected range 1 to 300. Using fallback 1."));
        // The per-world fallback named here is 4, the global value set in this file.
        assertTrue(output.contains("world-settings.strict.min-xp-to-merge (1), expected integer. Using fallback 4."));
        assertTrue(output.contains("world-settings.strict.enable-merging (true), expected boolean."));
        // These orbs are 5 blocks apart and stay separate, which holds only because the radius
        // fell back to 3.0 instead of 10.
        assertEquals(List.of("0.0 64.0 0.0 xp=5 count=1", "5.0 64.0 0.0 xp=5 count=1"), orbs(output, "world"));
        // With radius 1.0, the orbs at 0 and 0.5 merge into 10 XP. The orbs at 5 and 5.5 are close
        // enough, but the 3-XP orb is below min-xp-to-merge 4, so both stay as spawned.
        assertEquals(List.of("0.0 64.0 0.0 xp=10 count=2", "5.0 64.0 0.0 xp=5 count=1", "5.5 64.0 0.0 xp=3 count=1"),
                orbs(output, "small"));
        // These orbs are one block apart, but each holds 3 XP, below the fallback minimum of 4, so
        // neither merges.
        assertEquals(List.of("0.0 64.0 0.0 xp=3 count=1", "1.0 64.0 0.0 xp=3 count=1"), orbs(output, "strict"));
    }

    @Test
    void mergesGroundedAndSlowOrbsInRadiusOnly() throws Exception {
        String output = run(null, "orb world 0 64 0 3", "orb world 1 64 0 4", "orb world 20 64 0 5",
                "orb world 24 64 0 5", "orb world 40 64 0 1", "orb world 41 64 0 5",
                "orb world 60 64 0 5 0.5 0 0", "orb world 61 64 0 5", "orb world 80 64 0 5 0.1 0 0",
                "orb world 81 64 0 5", "wait 1", "list");

        // The orb at 24 is 4 blocks from the one at 20, beyond 3.0. The 1-XP orb keeps the pair at
        // 40 and 41 apart. The orb moving at 0.5 is not merged, while the one at 0.1 joins its
        // neighbour at 80 for 10 XP.
        assertEquals(List.of("0.0 64.0 0.0 xp=7 count=2", "20.0 64.0 0.0 xp=5 count=1", "24.0 64.0 0.0 xp=5 count=1",
                "40.0 64.0 0.0 xp=1 count=1", "41.0 64.0 0.0 xp=5 count=1", "60.0 64.0 0.0 xp=5 count=1",
                "61.0 64.0 0.0 xp=5 count=1", "80.0 64.0 0.0 xp=10 count=2"), orbs(output, "world"));
        // Three ENCHANT particles appear at the position each merge kept, which is the first
        // orb's.
        assertTrue(output.contains("[particle] ENCHANT x3 in world at 0.0 64.0 0.0"));
        assertTrue(output.contains("[particle] ENCHANT x3 in world at 80.0 64.0 0.0"));
        assertFalse(output.contains("[debug]"));

        // This run replaces config.yml with one key; merging still happens, and only the particle
        // lines vanish.
        output = run("enable-merge-animations: false\n", "orb world 0 64 0 3", "orb world 1 64 0 4", "wait 1", "list");
        assertEquals(List.of("0.0 64.0 0.0 xp=7 count=2"), orbs(output, "world"));
        assertFalse(output.contains("[particle]"));
    }

    @Test
    void splitsOrbsOverTheCapWithAndWithoutMerging() throws Exception {
        String output = run("""
                max-xp-per-orb: 100
                enable-instant-collect: false
                world-settings:
                  plain:
                    enable-merging: false
                """, "world plain", "orb world 0 64 0 90", "orb world 0.5 64 0 90", "orb world 1 64 0 70",
                "orb plain 0 64 0 250", "wait 1", "list");

        // All three orbs lie within 1 block, so they merge to 250 XP, which is cut into 100, 100
        // and 50 at the first orb's spot. In plain, the single 250-XP orb is split the same way
        // without merging, so both worlds list the same three lines.
        List<String> split = List.of("0.0 64.0 0.0 xp=100 count=1", "0.0 64.0 0.0 xp=100 count=1",
                "0.0 64.0 0.0 xp=50 count=1");
        assertEquals(split, orbs(output, "world"));
        assertEquals(split, orbs(output, "plain"));
    }

    @Test
    void instantCollectGoesToNearestAlivePlayerInRange() throws Exception {
        String output = run(null, "player Bob world 1.5 64 0", "player Alex world 0 64 0",
                "player Dan world 2 64 0", "player Spec world 10 64 0 spectator", "player Far world 20 64 0", "orb world 0.5 64 0 9",
                "orb world 10.5 64 0 6", "orb world 23 64 0 5", "wait 1", "list");

        // The 9-XP orb at 0.5 is 0.5 from Alex, 1.0 from Bob and 1.5 from Dan; only the nearest
        // player gets it.
        assertTrue(output.contains("player Alex world xp=9"));
        assertTrue(output.contains("player Bob world xp=0") && output.contains("player Dan world xp=0"));
        // The 6-XP orb at 10.5 lies 0.5 from the spectator, who does not collect it.
        assertTrue(output.contains("player Spec world xp=0"));
        assertTrue(output.contains("player Far world xp=0"));
        // The orb at 23 is 3 blocks from Far, out of range, so it remains along with the
        // spectator's orb.
        assertEquals(List.of("10.5 64.0 0.0 xp=6 count=1", "23.0 64.0 0.0 xp=5 count=1"), orbs(output, "world"));
    }

    @Test
    void boostsOnlyOrbsThatMerged() throws Exception {
        String output = run("enable-xp-boost: true\n", "player Alex world 0 64 0", "player Bob world 20 64 0",
                "player Cat world 40 64 0", "orb world 0.5 64 0 3", "orb world 1 64 0 4", "orb world 25 64 0 3",
                "orb world 26 64 0 4", "orb world 45 64 0 7", "wait 1", "pickup Bob", "pickup Cat", "list");

        // 7 x 1.25 = 8.75, rounded to 9.
        assertTrue(output.contains("player Alex world xp=9"));
        // Bob's orbs merged at 25, 5 blocks away and out of instant range. The pickup command
        // sends the change event, and the merged orb is still boosted to 9.
        assertTrue(output.contains("player Bob world xp=9"));
        // Cat's 7-XP orb at 45 never merged, so its amount passes unchanged.
        assertTrue(output.contains("player Cat world xp=7"));
    }

    @Test
    void worldRunsOnlyWhenItsOwnIntervalHasPassed() throws Exception {
        String output = run("""
                world-settings:
                  world:
                    debug-mode: true
                  slow:
                    merge-interval-seconds: 2
                  idle:
                    enable-merging: false
                    enable-instant-collect: false
                """, "world slow", "world idle", "orb idle 0 64 0 3", "orb idle 1 64 0 4", "wait 1",
                "orb world 0 64 0 3", "orb world 1 64 0 4", "orb slow 0 64 0 3", "orb slow 1 64 0 4",
                "wait 1", "list", "wait 1", "list");

        // The slow orbs are unmerged at the first list and merged at the second, so the 2-second
        // interval skipped one cycle.
        assertEquals(List.of("0.0 64.0 0.0 xp=3 count=1", "1.0 64.0 0.0 xp=4 count=1", "0.0 64.0 0.0 xp=7 count=2"),
                orbs(output, "slow"));
        // The idle world is never counted among the scanned orbs.
        Matcher scans = Pattern.compile("scanned=(\\d+) mergedGroups=(\\d+)").matcher(output);
        // Three cycles run. The first finds no orbs outside idle, the second scans only world's
        // two orbs, and the third scans world's merged orb plus slow's two.
        assertEquals(List.of("scanned=0 mergedGroups=0", "scanned=2 mergedGroups=1", "scanned=3 mergedGroups=1"),
                scans.results().map(scan -> scan.group()).toList());
    }

    @Test
    void debugModeLogsScanMergeCapAndCollect() throws Exception {
        String output = run("debug-mode: true\nmax-xp-per-orb: 5\n", "player Alex world 0 64 0",
                "orb world 0.5 64 0 3", "orb world 1 64 0 4", "wait 1");

        // The 3 and 4 XP orbs merge to 7, above the cap of 5, so the cap is applied and Alex is
        // granted 5 from the capped orb.
        assertTrue(output.contains("[debug] Merged 1 nearby orbs into "));
        assertTrue(output.contains("[debug] Applied cap 5 to orb "));
        assertTrue(output.contains("[debug] Granted 5 XP to Alex from orb "));
        assertTrue(output.contains("[debug] Instantly collected orb "));
        assertTrue(output.contains("[debug] Scan complete in "));
    }
}
