/*
 * Runs the NullPresence mod outside the game by playing the loader's and the game's parts. main
 * builds a client level with the player at the origin and one tagged entity per argument. load
 * reflects over the mod class to construct it and collect its static client handlers, and post
 * hands each frame's fog events to every handler whose parameter type matches. After both events
 * of a frame are posted, main prints the fog values the handlers left behind.
 */
package com.talmelia.nullpresence.example;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.talmelia.nullpresence.NullPresence;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Plays the loader's and the game's part: sets up a client world, loads the mod and renders fog
 * frames. Each argument DISTANCE:TAG[,TAG...] adds an entity that far from the player.
 */
public final class HostExample {
    /**
     * Frame count and the fog the game would use unaltered; fresh events carrying these values are
     * built for every frame.
     */
    private static final int FRAMES = 8;
    private static final float GAME_NEAR = 0.0F;
    private static final float GAME_FAR = 192.0F;
    private static final float[] GAME_COLOUR = { 0.6F, 0.7F, 0.9F };

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new Entity();
        minecraft.level = new ClientLevel();
        minecraft.level.addEntity(minecraft.player);
        for (String arg : args) {
            // Limit 2 keeps any later colon inside the tag list. An argument with no colon has no
            // parts[1] and throws ArrayIndexOutOfBoundsException, and a non-numeric distance
            // throws NumberFormatException. With the player at the origin, "32:null_main" puts one
            // entity 32 units away on the x axis.
            String[] parts = arg.split(":", 2);
            Entity entity = new Entity();
            entity.setPos(Double.parseDouble(parts[0]), 0.0D, 0.0D);
            for (String tag : parts[1].split(",")) {
                entity.addTag(tag);
            }
            minecraft.level.addEntity(entity);
        }

        List<Method> handlers = load(NullPresence.class);
        for (int frame = 1; frame <= FRAMES; frame++) {
            Thread.sleep(50);
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(GAME_NEAR, GAME_FAR);
            ViewportEvent.ComputeFogColor colour =
                    new ViewportEvent.ComputeFogColor(GAME_COLOUR[0], GAME_COLOUR[1], GAME_COLOUR[2]);
            post(handlers, fog);
            post(handlers, colour);
            // The event's distances are printed only if a handler canceled it; otherwise the
            // game's own values stand.
            float near = fog.isCanceled() ? fog.getNearPlaneDistance() : GAME_NEAR;
            float far = fog.isCanceled() ? fog.getFarPlaneDistance() : GAME_FAR;
            System.out.printf(Locale.ROOT, "frame %d: near %.2f far %.2f colour %.4f %.4f %.4f%n",
                    frame, near, far, colour.getRed(), colour.getGreen(), colour.getBlue());
        }
    }

    // Constructs the @Mod class and collects the handlers of its client FORGE-bus subscribers.
    private static List<Method> load(Class<?> modClass) throws Exception {
        String modid = modClass.getAnnotation(Mod.class).value();
        // The instance is dropped at once, so only the constructor's side effects count.
        modClass.getDeclaredConstructor().newInstance();
        List<Method> handlers = new ArrayList<>();
        for (Class<?> nested : modClass.getDeclaredClasses()) {
            Mod.EventBusSubscriber subscriber = nested.getAnnotation(Mod.EventBusSubscriber.class);
            // Skips any nested class that is not marked for this mod id, for the FORGE bus and for
            // the client side.
            if (subscriber == null || !subscriber.modid().equals(modid)
                    || subscriber.bus() != Mod.EventBusSubscriber.Bus.FORGE
                    || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                continue;
            }
            // getMethods yields only public methods, inherited ones included.
            for (Method method : nested.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                    handlers.add(method);
                }
            }
        }
        return handlers;
    }

    private static void post(List<Method> handlers, Object event) throws Exception {
        for (Method handler : handlers) {
            if (handler.getParameterTypes()[0].isInstance(event)) {
                // The null receiver means only static handlers can run; an instance method here
                // would throw NullPointerException.
                handler.invoke(null, event);
            }
        }
    }
}
