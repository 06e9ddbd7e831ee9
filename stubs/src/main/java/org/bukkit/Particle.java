// Stand-in for the Paper API: only the particle the plug-in shows.
package org.bukkit;

public enum Particle {
    ENCHANT
}
