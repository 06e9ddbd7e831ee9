// Stand-in for the Paper API.
package org.bukkit.entity;

import org.bukkit.Location;

/**
 * A class here, while Paper's ExperienceOrb is an interface.
 */
public final class ExperienceOrb extends Entity {

    private int experience;
    private int count = 1;

    public ExperienceOrb(Location location) {
        super(location);
    }

    public int getExperience() {
        return experience;
    }

    public void setExperience(int experience) {
        this.experience = experience;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
