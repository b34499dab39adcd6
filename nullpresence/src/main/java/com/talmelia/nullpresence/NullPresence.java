/*
 * Darkens and thickens client fog when an entity carrying one of a set of entity tags is within 64
 * blocks of the local player. Both fog event handlers read one shared strength from
 * getNullFogStrength. That method reuses a value for 40 ms, and otherwise eases toward a fresh
 * measurement from computeNullFogStrength. The measurement reaches the client instance, player,
 * level, entity list and distance method by reflection, trying each listed name. Members it finds
 * are cached in volatile static fields, and failed lookups yield neutral values instead of
 * exceptions.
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

    /**
     * Registered on the Forge event bus and loaded only on the physical client.
     */
    @Mod.EventBusSubscriber(modid = MODID, bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
    public static final class ClientFog {
        private static final double MAX_DISTANCE = 64.0D;
        /**
         * Squared once (4096) so it can be compared directly with distanceToSqr results without a
         * square root per entity.
         */
        private static final double MAX_DISTANCE_SQ = MAX_DISTANCE * MAX_DISTANCE;
        /**
         * 40 ms expressed in nanoseconds, to match System.nanoTime.
         */
        private static final long FRAME_CACHE_NANOS = 40_000_000L;

        // Mapped and SRG names, looked up reflectively so both environments work.
        private static final String[] PLAYER_FIELDS = { "player", "f_91074_" };
        private static final String[] LEVEL_FIELDS = { "level", "f_91073_" };
        /**
         * Names are tried in array order for each class in the hierarchy, so the first name that
         * resolves wins.
         */
        private static final String[] MINECRAFT_GETTERS = { "m_91087_", "getInstance" };
        private static final String[] ENTITY_ITERATORS = { "m_104735_", "entitiesForRendering" };
        private static final String[] DISTANCE_METHODS = { "m_20280_", "distanceToSqr" };

        /**
         * Filled lazily on the first successful lookup and reused afterwards.
         */
        private static volatile Method cachedMinecraftGetter;
        private static volatile Field cachedPlayerField;
        private static volatile Field cachedLevelField;
        private static volatile Method cachedEntityIterator;
        private static volatile Method cachedDistanceMethod;

        /**
         * Runtime classes the cached iterator and distance methods were found on; a different
         * runtime class forces a fresh lookup.
         */
        private static volatile Class<?> cachedLevelClass;
        private static volatile Class<?> cachedDistanceClass;

        /**
         * Time of the last computed strength; strength and timestamp are written together at the
         * end of getNullFogStrength.
         */
        private static volatile long cachedStrengthAtNanos;
        private static volatile float cachedStrength;
        /**
         * Carried between measurements so each new value is eased from the previous one; the
         * failure path in computeNullFogStrength also decays it.
         */
        private static volatile float smoothedStrength;

        @SubscribeEvent
        public static void onRenderFog(ViewportEvent.RenderFog event) {
            float nullFog = getNullFogStrength();
            // Near-zero strength leaves vanilla fog untouched.
            if (nullFog <= 0.001F) {
                return;
            }
            // Linear in strength: 0.5 gives 104 - 47 = 57 blocks. The capped strength 0.96 gives
            // about 13.8 blocks, so the clamp only guards out-of-range input.
            float farPlane = clamp(104.0F - (nullFog * 94.0F), 10.0F, 104.0F);
            event.setNearPlaneDistance(0.05F);
            event.setFarPlaneDistance(farPlane);
            // Forge applies the near and far distances set on RenderFog only when the event is
            // cancelled.
            event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onFogColor(ViewportEvent.ComputeFogColor event) {
            float nullFog = getNullFogStrength();
            if (nullFog <= 0.001F) {
                return;
            }
            // Each channel falls linearly toward near-black with its own floor; at strength 0.5,
            // red is 0.0295, green 0.0275 and blue 0.0345.
            float red = clamp(0.045F - (nullFog * 0.031F), 0.006F, 0.045F);
            float green = clamp(0.045F - (nullFog * 0.035F), 0.004F, 0.045F);
            float blue = clamp(0.055F - (nullFog * 0.041F), 0.007F, 0.055F);
            event.setRed(red);
            event.setGreen(green);
            event.setBlue(blue);
        }

        // Cached briefly per frame window and eased toward the measured value.
        private static float getNullFogStrength() {
            long now = System.nanoTime();
            long cacheAge = now - cachedStrengthAtNanos;
            // A negative age, as after nanoTime wrap, fails this test and forces a recompute
            // instead of serving a stale value.
            if (cacheAge >= 0L && cacheAge < FRAME_CACHE_NANOS) {
                return cachedStrength;
            }

            float measured = computeNullFogStrength();
            float previous = smoothedStrength;
            // Fog builds faster than it clears. From 0 toward a measured 0.8, the first step gives
            // 0.496 and the next gives 0.496 + 0.304 × 0.62 ≈ 0.684.
            float responseSpeed = measured > previous ? 0.62F : 0.30F;
            float eased = previous + ((measured - previous) * responseSpeed);
            // Snaps the tail to zero once nothing is measured, so the fade ends instead of
            // approaching zero forever.
            if (measured <= 0.0F && eased < 0.015F) {
                eased = 0.0F;
            }

            eased = clamp(eased, 0.0F, 0.96F);
            smoothedStrength = eased;
            // Both handlers fire for the same frame and read this one cached value, so distance
            // and colour stay in step.
            cachedStrength = eased;
            cachedStrengthAtNanos = now;
            return eased;
        }

        private static float computeNullFogStrength() {
            try {
                Object minecraft = minecraftInstance();
                if (minecraft == null) {
                    return 0.0F;
                }

                // The boolean selects which cache slot, player or level, the looked-up field is
                // stored in.
                Object player = firstNonNullField(minecraft, true, PLAYER_FIELDS);
                Object level = firstNonNullField(minecraft, false, LEVEL_FIELDS);
                if (!(player instanceof Entity playerEntity) || level == null) {
                    return 0.0F;
                }

                Iterable<?> entities = entitiesForRendering(level);
                if (entities == null) {
                    return 0.0F;
                }

                // Starts just beyond range, so an unchanged value after the loop means no relevant
                // entity was in range.
                double closest = MAX_DISTANCE_SQ + 1.0D;
                boolean closestThreat = false;
                for (Object candidate : entities) {
                    // Skips non-entities and the local player itself.
                    if (!(candidate instanceof Entity entity) || entity == playerEntity) {
                        continue;
                    }
                    Set<String> tags = entity.getTags();
                    if (tags == null || !isFogRelevant(tags)) {
                        continue;
                    }

                    double distanceSq = distanceToSqr(entity, playerEntity);
                    if (distanceSq < closest) {
                        closest = distanceSq;
                        // The boost flag follows only whichever relevant entity is currently
                        // nearest, not any entity in range.
                        closestThreat = isCloseFogVariant(tags);
                    }
                }

                if (closest > MAX_DISTANCE_SQ) {
                    return 0.0F;
                }

                // Linear falloff with distance. At 16 blocks (256 squared) this gives 1 - 16/64 =
                // 0.75, or 0.95 with the boost; at 0 blocks it gives 1.0, which the clamp cuts to
                // 0.96.
                float value = (float) (1.0D - (Math.sqrt(Math.max(0.0D, closest)) / MAX_DISTANCE));
                if (closestThreat) {
                    value += 0.20F;
                }
                return clamp(value, 0.0F, 0.96F);
            } catch (Throwable ignored) {
                // On any failure, the smoothed value decays by 30% and is returned as the
                // measurement. getNullFogStrength then reads the decayed value as both previous
                // and measured, so fog fades by that factor per window.
                smoothedStrength *= 0.70F;
                if (smoothedStrength < 0.015F) {
                    smoothedStrength = 0.0F;
                }
                return smoothedStrength;
            }
        }

        /**
         * True when the entity has any of these tags.
         */
        private static boolean isFogRelevant(Set<String> tags) {
            return tags.contains("null_main")
                    || tags.contains("null_echo")
                    || tags.contains("null_flash")
                    || tags.contains("null_lurking")
                    || tags.contains("null_window_watcher")
                    || tags.contains("null_stair_watcher")
                    || tags.contains("null_fog_sighting")
                    || tags.contains("null_ftf_lurking")
                    || tags.contains("null_ftf_stalking")
                    || tags.contains("null_ftf_creeping")
                    || tags.contains("null_distant_watcher")
                    || tags.contains("null_mine_stalker")
                    || tags.contains("null_tight_tunnel")
                    || tags.contains("null_hunting")
                    || tags.contains("null_silent")
                    || tags.contains("null_unpredictable")
                    || tags.contains("null_basic_action")
                    || tags.contains("null_base_intrusion");
        }

        /**
         * Subset of the relevant tags that adds the 0.20 boost when the nearest entity carries
         * one.
         */
        private static boolean isCloseFogVariant(Set<String> tags) {
            return tags.contains("null_lurking")
                    || tags.contains("null_window_watcher")
                    || tags.contains("null_stair_watcher")
                    || tags.contains("null_fog_sighting")
                    || tags.contains("null_ftf_lurking")
                    || tags.contains("null_ftf_stalking")
                    || tags.contains("null_hunting")
                    || tags.contains("null_silent")
                    || tags.contains("null_tight_tunnel");
        }

        /**
         * The getter is static, hence the null receiver; null is returned when no name resolves.
         */
        private static Object minecraftInstance() throws Exception {
            Method getter = cachedMinecraftGetter;
            if (getter == null) {
                getter = firstMethod(Minecraft.class, MINECRAFT_GETTERS);
                if (getter == null) {
                    return null;
                }
                getter.setAccessible(true);
                cachedMinecraftGetter = getter;
            }
            return getter.invoke(null);
        }

        /**
         * The cached field is tried first. If it yields null, for example before a player exists,
         * the field is looked up and re-cached on every call.
         */
        private static Object firstNonNullField(Object owner, boolean playerField, String... names) {
            if (owner == null) {
                return null;
            }

            Field cached = playerField ? cachedPlayerField : cachedLevelField;
            Object value = valueFromField(owner, cached);
            if (value != null) {
                return value;
            }

            Field field = firstField(owner.getClass(), names);
            if (field == null) {
                return null;
            }
            field.setAccessible(true);
            if (playerField) {
                cachedPlayerField = field;
            } else {
                cachedLevelField = field;
            }
            return valueFromField(owner, field);
        }

        /**
         * Any access failure reads as null, so callers treat it like an absent value.
         */
        private static Object valueFromField(Object owner, Field field) {
            if (owner == null || field == null) {
                return null;
            }
            try {
                return field.get(owner);
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Walks from the given class up through its superclasses. Within each class it tries every
         * name before moving up, so a subclass declaration wins.
         */
        private static Field firstField(Class<?> start, String... names) {
            for (Class<?> type = start; type != null; type = type.getSuperclass()) {
                for (String name : names) {
                    try {
                        return type.getDeclaredField(name);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        }

        private static Iterable<?> entitiesForRendering(Object level) {
            try {
                Class<?> levelClass = level.getClass();
                Method method = cachedEntityIterator;
                // Re-resolves when nothing is cached or the level's runtime class differs from the
                // one cached.
                if (method == null || cachedLevelClass != levelClass) {
                    method = firstMethod(levelClass, ENTITY_ITERATORS);
                    if (method == null) {
                        return null;
                    }
                    method.setAccessible(true);
                    cachedLevelClass = levelClass;
                    cachedEntityIterator = method;
                }
                Object value = method.invoke(level);
                // A result that is not Iterable is treated the same as a missing method.
                return value instanceof Iterable<?> iterable ? iterable : null;
            } catch (Throwable ignored) {
                // Clears the cache so the next call starts a fresh lookup instead of repeating the
                // failure.
                cachedEntityIterator = null;
                cachedLevelClass = null;
                return null;
            }
        }

        private static double distanceToSqr(Entity entity, Entity other) {
            try {
                Class<?> entityClass = entity.getClass();
                Method method = cachedDistanceMethod;
                if (method == null || cachedDistanceClass != entityClass) {
                    // Looks for a method taking one Entity parameter.
                    method = firstMethod(entityClass, DISTANCE_METHODS, Entity.class);
                    if (method == null) {
                        // An unresolvable or failing distance counts as out of range, so the
                        // entity cannot become the closest.
                        return MAX_DISTANCE_SQ + 1.0D;
                    }
                    method.setAccessible(true);
                    cachedDistanceClass = entityClass;
                    cachedDistanceMethod = method;
                }
                Object value = method.invoke(entity, other);
                return value instanceof Number number ? number.doubleValue() : MAX_DISTANCE_SQ + 1.0D;
            } catch (Throwable ignored) {
                cachedDistanceMethod = null;
                cachedDistanceClass = null;
                return MAX_DISTANCE_SQ + 1.0D;
            }
        }

        /**
         * For each name, tries the class's own declared method first, then any public method,
         * including inherited ones. An empty parameter list matches no-argument methods.
         */
        private static Method firstMethod(Class<?> start, String[] names, Class<?>... parameters) {
            for (Class<?> type = start; type != null; type = type.getSuperclass()) {
                for (String name : names) {
                    try {
                        return type.getDeclaredMethod(name, parameters);
                    } catch (Throwable ignored) {
                    }
                    try {
                        return type.getMethod(name, parameters);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * Bounds are inclusive, and min is checked before max.
         */
        private static float clamp(float value, float min, float max) {
            if (value < min) {
                return min;
            }
            if (value > max) {
                return max;
            }
            return value;
        }
    }
}
