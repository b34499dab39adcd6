// Stand-in for the game client: only the members that the mod and the example use.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    // Declared on this class, because the mod finds them by name.
    public Entity player;
    public ClientLevel level;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
