// Stand-in for the game's entity: a position and a set of tags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

public class Entity {
    private final Set<String> tags = new HashSet<>();
    private double x;
    private double y;
    private double z;

    public Set<String> getTags() {
        return tags;
    }

    /**
     * No tag limit here; the game's Entity refuses tags beyond 1024.
     */
    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
