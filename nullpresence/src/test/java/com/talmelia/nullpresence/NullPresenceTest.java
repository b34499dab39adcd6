/*
 * Tests the NullPresence client fog handlers by calling them directly, one simulated frame at a
 * time, against a shared client level with the player at the origin. Each test places tagged
 * entities at known distances, runs frames and checks the far plane, which the expected values
 * write as 104 - s * 94 for a fog strength s, or the darkened colour. Setup first clears any fog
 * carried over from an earlier test.
 */
package com.talmelia.nullpresence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ViewportEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NullPresenceTest {
    private static final float GAME_FAR = 192.0F;
    private static final float GAME_RED = 0.6F;

    /**
     * fog and colour hold the events of the most recent frame, which the assertions read.
     */
    private ClientLevel level;
    private ViewportEvent.RenderFog fog;
    private ViewportEvent.ComputeFogColor colour;

    @BeforeEach
    void clearFog() throws InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new Entity();
        level = new ClientLevel();
        level.addEntity(minecraft.player);
        minecraft.level = level;
        // The mod's strength is static: render an empty level until its fog has faded away.
        for (int i = 0; i < 40 && (i == 0 || fog.isCanceled()); i++) {
            frame();
        }
        // Setup fails if 40 empty frames did not clear the fog.
        assertFalse(fog.isCanceled());
    }

    @Test
    void nearNullMainFogClosesInOverFrames() throws InterruptedException {
        add(32, "null_main");
        frame();
        assertTrue(fog.isCanceled());
        // At 32 units the settled strength is 1 - 32/64 = 0.5, which gives 104 - 47 = 57. After
        // one frame it has only reached 0.31, which gives a far plane of about 74.86.
        assertEquals(0.05F, fog.getNearPlaneDistance(), 1e-6);
        assertEquals(104 - 0.31 * 94, fog.getFarPlaneDistance(), 0.01);
        assertEquals(57.0, settle(), 0.1);
    }

    @Test
    void fogColourDarkens() throws InterruptedException {
        add(32, "null_main");
        settle();
        // A settled nearby null_main drives the fog colour close to black.
        assertEquals(0.0295, colour.getRed(), 1e-4);
        assertEquals(0.0275, colour.getGreen(), 1e-4);
        assertEquals(0.0345, colour.getBlue(), 1e-4);
    }

    @Test
    void fogIsLeftUntouchedWithoutRelevantEntityInRange() throws InterruptedException {
        frame();
        assertUntouched();
        // Each step adds one case that must leave the fog alone: unrelated tags, relevant tags at
        // 70 units, and the player itself carrying a relevant tag.
        add(20, "zombie");
        frame();
        assertUntouched();
        add(70, "null_main", "null_lurking");
        frame();
        assertUntouched();
        Minecraft.getInstance().player.addTag("null_main");
        frame();
        assertUntouched();
    }

    @Test
    void onlyNearestEntityDecidesThreatBonus() throws InterruptedException {
        add(32, "null_lurking");
        // null_lurking alone settles at s = 0.7, which gives 38.2. A null_main at 30 then gives s
        // = 1 - 30/64 ≈ 0.531 and about 54.06, so the nearer entity decides even though its
        // strength is lower.
        assertEquals(104 - 0.7 * 94, settle(), 0.1);
        add(30, "null_main");
        assertEquals(104 - (1 - 30 / 64.0) * 94, settle(), 0.1);
    }

    @Test
    void fogFadesOutFrameByFrame() throws InterruptedException {
        Entity entity = add(32, "null_main");
        settle();
        level.removeEntity(entity);
        frame();
        // Once the entity is removed, the strength falls by a factor 0.7 each frame: 0.5, then
        // 0.35 (71.1), then 0.245 (80.97).
        assertEquals(104 - 0.35 * 94, fog.getFarPlaneDistance(), 0.05);
        frame();
        assertEquals(104 - 0.245 * 94, fog.getFarPlaneDistance(), 0.05);
        // Counts the two frames already run, so the loop stops on the frame that clears the fog.
        int frames = 2;
        while (fog.isCanceled() && frames < 40) {
            frame();
            frames++;
        }
        assertUntouched();
        // 0.5 * 0.7^10 falls below 0.015 and snaps to zero on the tenth frame.
        assertEquals(10, frames);
    }

    /**
     * Places the entity on the x axis; since the player is at the origin, distance is exact.
     */
    private Entity add(double distance, String... tags) {
        Entity entity = new Entity();
        entity.setPos(distance, 0, 0);
        for (String tag : tags) {
            entity.addTag(tag);
        }
        level.addEntity(entity);
        return entity;
    }

    // Waits past the mod's 40 ms cache, then posts both fog events as the game does each frame.
    private void frame() throws InterruptedException {
        Thread.sleep(45);
        fog = new ViewportEvent.RenderFog(0.0F, GAME_FAR);
        colour = new ViewportEvent.ComputeFogColor(GAME_RED, 0.7F, 0.9F);
        NullPresence.ClientFog.onRenderFog(fog);
        NullPresence.ClientFog.onFogColor(colour);
    }

    /**
     * Twenty frames let the strength come close to its resting value; the result is the last
     * frame's far plane.
     */
    private float settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            frame();
        }
        return fog.getFarPlaneDistance();
    }

    /**
     * Untouched means not canceled, with every value exactly as frame() posted it.
     */
    private void assertUntouched() {
        assertFalse(fog.isCanceled());
        assertEquals(0.0F, fog.getNearPlaneDistance());
        assertEquals(GAME_FAR, fog.getFarPlaneDistance());
        assertEquals(GAME_RED, colour.getRed());
        assertEquals(0.7F, colour.getGreen());
        assertEquals(0.9F, colour.getBlue());
    }
}
