/*
 * Thickens and darkens client fog while an entity tagged null_main, null_echo or null_flash is
 * within 48 blocks of the local player. Both fog handlers call getNullFogStrength on each event,
 * so no state is kept between events. That method reaches the game instance, player, level, entity
 * list and distances through reflection, trying one name and then a fallback. It finds the nearest
 * tagged entity and turns its distance into a strength. Any failure yields zero, which leaves the
 * default fog untouched.
 */
package com.talmelia.nullpresence;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod(NullPresence.MODID)
public final class NullPresence {
    public static final String MODID = "null_presence";

    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ClientFog {
        /**
         * Squared range, so it can be compared with squared distances without a square root for
         * every entity.
         */
        private static final double MAX_DISTANCE_SQ = 48.0D * 48.0D;

        @SubscribeEvent
        public static void onRenderFog(ViewportEvent.RenderFog event) {
            float strength = getNullFogStrength();
            if (strength <= 0.0F) {
                return;
            }

            // Far plane shrinks linearly with strength, e.g. strength 0.5 gives 96 - 38 = 58
            // blocks, and the cap of 0.92 gives about 26.
            float far = Math.max(14.0F, 96.0F - strength * 76.0F);
            event.setNearPlaneDistance(0.0F);
            event.setFarPlaneDistance(far);
            // In Forge's RenderFog event the new plane distances take effect only when the event
            // is canceled.
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onFogColor(ViewportEvent.ComputeFogColor event) {
            float strength = getNullFogStrength();
            if (strength <= 0.0F) {
                return;
            }

            // Near-black fog tint that darkens further as the presence grows stronger.
            event.setRed(Math.max(0.008F, 0.045F - strength * 0.025F));
            // Each channel has a floor, so the tint never reaches pure black.
            event.setGreen(Math.max(0.006F, 0.045F - strength * 0.030F));
            event.setBlue(Math.max(0.010F, 0.055F - strength * 0.035F));
        }

        /**
         * Returns 0 for no effect, up to 0.92 for the strongest effect.
         */
        private static float getNullFogStrength() {
            try {
                Object minecraft = minecraftInstance();
                if (minecraft == null) {
                    return 0.0F;
                }

                Object localPlayer = firstNonNullField(minecraft, "player", "f_91074_");
                Object level = firstNonNullField(minecraft, "level", "f_91073_");
                // The player must be an Entity because it is cast for the distance call below.
                if (!(localPlayer instanceof Entity) || level == null) {
                    return 0.0F;
                }

                Iterable<?> entities = entitiesForRendering(level);
                if (entities == null) {
                    return 0.0F;
                }

                // Starts just above the range, so an entity at the fallback distance never counts
                // as nearest.
                double bestDistance = MAX_DISTANCE_SQ + 1.0D;
                boolean strongType = false;

                for (Object object : entities) {
                    if (!(object instanceof Entity)) {
                        continue;
                    }

                    Entity entity = (Entity) object;
                    // Skips the player itself, which would otherwise always be nearest.
                    if (entity == localPlayer) {
                        continue;
                    }

                    Set<String> tags = entity.getTags();
                    boolean nullFamily = tags != null && (
                            tags.contains("null_main") ||
                            tags.contains("null_echo") ||
                            tags.contains("null_flash")
                    );
                    if (!nullFamily) {
                        continue;
                    }

                    double distance = distanceToSqr(entity, (Entity) localPlayer);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        // Refers only to the nearest tagged entity; a closer entity without these
                        // tags clears it.
                        strongType = tags.contains("null_lurking") || tags.contains("null_window_watcher");
                    }
                }

                if (bestDistance > MAX_DISTANCE_SQ) {
                    return 0.0F;
                }

                // Linear falloff: 24 blocks gives sqrt(576) / 48 = 0.5, so strength 0.5, or 0.68
                // with a strong tag.
                float strength = (float) (1.0D - Math.sqrt(bestDistance) / 48.0D);
                if (strongType) {
                    strength += 0.18F;
                }
                if (strength < 0.0F) {
                    return 0.0F;
                }
                return Math.min(strength, 0.92F);
            } catch (Throwable ignored) {
                return 0.0F;
            }
        }

        private static Object minecraftInstance() throws Exception {
            Method method;
            try {
                // Tries the first method name, then getInstance; it is static, so it is invoked
                // with a null target.
                method = Minecraft.class.getDeclaredMethod("m_91087_");
            } catch (NoSuchMethodException ignored) {
                method = Minecraft.class.getDeclaredMethod("getInstance");
            }
            method.setAccessible(true);
            return method.invoke(null);
        }

        /**
         * Looks only at fields declared on the runtime class itself, not inherited ones. Errors
         * for each name are swallowed, and it returns null if no name yields a non-null value.
         */
        private static Object firstNonNullField(Object owner, String... names) {
            for (String name : names) {
                try {
                    Field field = owner.getClass().getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(owner);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
            return null;
        }

        private static Iterable<?> entitiesForRendering(Object level) {
            try {
                // getMethod finds public methods, including inherited ones. A non-Iterable result
                // falls through to the second name.
                Method method = level.getClass().getMethod("m_104735_");
                Object value = method.invoke(level);
                if (value instanceof Iterable) {
                    return (Iterable<?>) value;
                }
            } catch (Throwable ignored) {
            }

            try {
                Method method = level.getClass().getMethod("entitiesForRendering");
                Object value = method.invoke(level);
                if (value instanceof Iterable) {
                    return (Iterable<?>) value;
                }
            } catch (Throwable ignored) {
            }

            return null;
        }

        private static double distanceToSqr(Entity a, Entity b) {
            try {
                Method method = a.getClass().getMethod("m_20280_", Entity.class);
                Object value = method.invoke(a, b);
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
            } catch (Throwable ignored) {
            }

            try {
                Method method = a.getClass().getMethod("distanceToSqr", Entity.class);
                Object value = method.invoke(a, b);
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                }
            } catch (Throwable ignored) {
            }

            // Out-of-range fallback, so an entity whose distance can't be read is ignored.
            return MAX_DISTANCE_SQ + 1.0D;
        }
    }
}
