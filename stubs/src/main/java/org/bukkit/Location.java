// Stand-in for the Paper API: a point in a world.
package org.bukkit;

public record Location(World world, double x, double y, double z) {

    public double distanceSquared(Location other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
