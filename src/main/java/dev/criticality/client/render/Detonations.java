/*
 * Plays a client-only show for each reported meltdown blast, with a matching camera shake and a
 * white screen flash. Add records a shot with its start tick in a capped list. When a local player
 * exists, it also queues a shake whose strength falls with distance and whose start is delayed by
 * shockwave travel time. Tick runs per game tick and turns the live shakes into small yaw and
 * pitch offsets on the player. Render runs per frame: it drops expired shots and draws the rest as
 * additive camera-facing puffs in five overlapping timed phases. It also sets the flash value that
 * screenFlash returns. All state is static and shared by these calls.
 */
package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.criticality.platform.Render;
import dev.criticality.reactor.Meltdown;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side detonation show: a staged fireball, shock ring and mushroom
 *  column scaled by tier, plus camera shake and a screen flash. */
public final class Detonations {
    /**
     * Compared against shot age in seconds (ticks / 20), so a shot lives 440 ticks.
     */
    private static final double LIFETIME = 22.0; // seconds
    private static final double RANGE = 700.0;   // blocks
    /**
     * When the list is full, add drops the oldest shot first.
     */
    private static final int MAX_ACTIVE = 8;
    private static final List<Shot> ACTIVE = new ArrayList<>();
    private static float screenFlash;

    private Detonations() {}

    private record Shot(double x, double y, double z, Meltdown.Tier tier, double start) {}

    public static void add(double x, double y, double z, int tierOrdinal) {
        Meltdown.Tier[] tiers = Meltdown.Tier.values();
        // Out-of-range ordinals are clamped: -1 picks the first tier, and a value past the end
        // picks the last.
        Meltdown.Tier tier = tiers[Mth.clamp(tierOrdinal, 0, tiers.length - 1)];
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (ACTIVE.size() >= MAX_ACTIVE) ACTIVE.remove(0);
        // The start is stored in game ticks; render converts age to seconds.
        ACTIVE.add(new Shot(x, y, z, tier, mc.level.getGameTime()));
        // The blast shakes the local view: strongest near the blast, falling
        // off with distance, with shockwave travel time delaying the feel.
        if (mc.player != null) {
            double distance = Math.sqrt(mc.player.distanceToSqr(x, y, z));
            double reach = tier.radius() * 6.0;
            double peak = switch (tier) {
                case STEAM -> 2.5;
                case NUCLEAR -> 5.0;
                case SUPERNOVA -> 8.0;
            };
            // Strength halves at a distance equal to reach (six blast radii) and keeps falling
            // with the square of distance; for example, peak 5 at twice reach gives 5 / 5 = 1.
            double strength = peak / (1.0 + sqr(distance / reach));
            int duration = switch (tier) {
                case STEAM -> 25;
                case NUCLEAR -> 70;
                case SUPERNOVA -> 120;
            };
            // Shakes of 0.05 or less are not queued. Arrival adds distance / 17 ticks, so a player
            // 170 blocks away feels the blast 10 ticks later.
            if (strength > 0.05) {
                SHAKES.add(new Shake(mc.level.getGameTime() + (long) (distance / SHOCK_SPEED), strength, duration));
            }
        }
    }

    /**
     * arrives is the game tick the shake begins; ticks is how long it lasts from then.
     */
    private record Shake(long arrives, double strength, int ticks) {}

    private static final double SHOCK_SPEED = 17.0; // blocks per tick

    private static final List<Shake> SHAKES = new ArrayList<>();
    /**
     * Offsets currently applied to the player's rotation, kept so the next tick can take them back
     * out before adding new ones.
     */
    private static float shakeYaw;
    private static float shakePitch;

    /** Procedural camera shake for the local player, applied as rotation deltas
     *  so mouse look keeps working underneath the tremor. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // With no player there is no rotation to undo, so the stored offsets are simply
            // zeroed.
            SHAKES.clear();
            shakeYaw = 0;
            shakePitch = 0;
            return;
        }
        long now = mc.level.getGameTime();
        double intensity = 0;
        // Walking backwards lets finished shakes be removed without skipping the next entry.
        for (int i = SHAKES.size() - 1; i >= 0; i--) {
            Shake shake = SHAKES.get(i);
            long age = now - shake.arrives();
            // A negative age means the shock has not arrived yet, so that shake adds nothing.
            if (age >= shake.ticks()) {
                SHAKES.remove(i);
            } else if (age >= 0) {
                double falloff = 1.0 - (double) age / shake.ticks();
                // The fade is quadratic, and overlapping shakes take the strongest instead of
                // summing. Example: strength 4, 70 ticks, age 35 gives 4 × 0.5² = 1.0.
                intensity = Math.max(intensity, shake.strength() * falloff * falloff);
            }
        }
        intensity *= mc.options.screenEffectScale().get(); // respect the accessibility slider
        // hash returns [0, 1), so the yaw offset lies in [-intensity, intensity) and the pitch
        // offset in 60% of that; both change each tick but repeat for the same tick.
        float yawDelta = (float) (intensity * (hash(now, 1) * 2.0 - 1.0));
        float pitchDelta = (float) (intensity * 0.6 * (hash(now, 2) * 2.0 - 1.0));
        if (yawDelta != shakeYaw || pitchDelta != shakePitch) {
            // Applies only the change since the last tick, so the player's own mouse look is kept.
            // Once intensity drops to zero, the last offset is removed again.
            mc.player.setYRot(mc.player.getYRot() + yawDelta - shakeYaw);
            mc.player.setXRot(Mth.clamp(mc.player.getXRot() + pitchDelta - shakePitch, -90f, 90f));
            shakeYaw = yawDelta;
            shakePitch = pitchDelta;
        }
    }

    public static void clear() {
        ACTIVE.clear();
        SHAKES.clear();
        screenFlash = 0f;
    }

    /** 0..1 white flash for the screen overlay; fed from render(). */
    public static float screenFlash() {
        return screenFlash;
    }

    public static void render(PoseStack pose, Camera camera, float partialTick) {
        // Reset every frame, so the flash lasts only while some shot within range is in phase 1.
        screenFlash = 0f;
        Minecraft mc = Minecraft.getInstance();
        if (ACTIVE.isEmpty() || mc.level == null) return;
        // Time in ticks plus partialTick, so animation stays smooth between ticks.
        double now = mc.level.getGameTime() + partialTick;
        // Expired shots are dropped here on the render path, not in tick.
        ACTIVE.removeIf(shot -> (now - shot.start()) / 20.0 > LIFETIME);
        if (ACTIVE.isEmpty()) return;

        Vec3 cam = camera.getPosition();
        // Camera-facing billboard basis for round puffs.
        Vec3 right = new Vec3(camera.getLeftVector()).scale(-1);
        Vec3 up = new Vec3(camera.getUpVector());
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        RenderType type = RenderType.lightning(); // additive blending
        VertexConsumer consumer = buffers.getBuffer(type);
        pose.pushPose();
        // Translating by the negated camera position lets world coordinates go straight into the
        // vertex calls.
        pose.translate(-cam.x, -cam.y, -cam.z);
        Matrix4f matrix = pose.last().pose();

        for (Shot shot : ACTIVE) {
            double distance = Math.sqrt(sqr(shot.x() - cam.x) + sqr(shot.y() - cam.y) + sqr(shot.z() - cam.z));
            // Far shots are skipped but kept, so they appear if the camera comes within range
            // before they expire.
            if (distance > RANGE) continue;
            double t = (now - shot.start()) / 20.0;
            draw(consumer, matrix, shot, t, right, up, distance);
        }
        pose.popPose();
        // Flushes the lightning batch so this frame's puffs are submitted now.
        buffers.endBatch(type);
    }

    /** The scripted anatomy: flash -> fireball -> shock ring -> stem ->
     *  mushroom cap, scaled by tier. */
    private static void draw(VertexConsumer consumer, Matrix4f matrix, Shot shot, double t,
                             Vec3 right, Vec3 up, double distance) {
        // The phases overlap in time, and each computes its own progress a from 0 to 1 over its
        // window; the tier's blastScale sizes every radius.
        double scale = shot.tier().blastScale();
        double x = shot.x();
        double y = shot.y();
        double z = shot.z();

        // Phase 1 (0 - 0.6 s): flash and fireball.
        if (t < 0.6) {
            double a = t / 0.6;
            // At t = 0.3 s, a = 0.5, so alpha is 0.25 and the fireball is 3.05 × scale.
            float alpha = (float) ((1 - a) * (1 - a));
            double fireball = scale * (0.8 + a * 4.5);
            blob(consumer, matrix, right, up, x, y + scale * 0.4, z,
                    (float) fireball, argb(alpha * 0.3, 1, 1, 1), 16, 7);
            // Close-range flash over the screen; falloff by distance.
            screenFlash = Math.max(screenFlash,
                    (float) ((1 - a) * Mth.clamp(1 - distance / 420.0, 0, 1)));
        }
        // Phase 2 (0 - 4.5 s): fireball rising and cooling.
        if (t < 4.5) {
            double a = t / 4.5;
            // The fireball rises quadratically to 1.6 × scale by 4.5 s, while the square root
            // makes its radius grow fastest early.
            double rise = scale * 1.6 * a * a;
            double fireball = scale * (0.7 + 1.9 * Math.sqrt(a));
            float alpha = (float) Math.pow(1 - a, 1.6);
            for (int i = 0; i < 3; i++) {
                // Three nested shells at 100%, 74% and 48% of the radius. Inner shells get more
                // heat, so more green and blue, which makes the core paler than the rim. Seeds
                // come from the start tick, so each shell keeps its shape from frame to frame.
                double shell = fireball * (1.0 - i * 0.26);
                double heat = (1 - a) * (0.5 + i * 0.25);
                double red = 1.0;
                double green = 0.2 + 0.75 * heat;
                double blue = 0.03 + 0.8 * heat * heat;
                blob(consumer, matrix, right, up, x, y + rise, z,
                        (float) shell, argb(alpha * (0.10 + 0.07 * i), red, green, blue), 9, (long) shot.start() + i);
            }
        }
        // Phase 3: the expanding shock ring.
        if (t > 0.05 && t < 3.2) {
            // a runs from 0 at 0.05 s to 1 at 3.2 s; the ring radius reaches 8 × scale and spreads
            // fastest early.
            double a = (t - 0.05) / 3.15;
            double ring = scale * 8.0 * Math.sqrt(a);
            float alpha = (float) ((1 - a) * 0.16);
            int segments = 48;
            for (int i = 0; i < segments; i++) {
                double angle = 2 * Math.PI * i / segments;
                double px = x + ring * Math.cos(angle);
                double pz = z + ring * Math.sin(angle);
                double py = y + 1 + scale * 0.3 * a;
                puff(consumer, matrix, right, up, px, py, pz, (float) (scale * (0.5 + 1.5 * a)),
                        argb(alpha, 1, 0.95, 0.85));
            }
        }
        // Phase 4 (after 0.25 s): the rising column, fading out over the last 6 s.
        if (t > 0.25) {
            // The column climbs to its full columnHeight over 5.5 s, starting at 0.25 s. fade
            // stays 1 until 16 s and reaches 0 at 22 s, when render drops the shot.
            double a = Mth.clamp((t - 0.25) / 5.5, 0, 1);
            double fade = Mth.clamp((LIFETIME - t) / 6.0, 0, 1);
            double top = shot.tier().columnHeight() * a;
            double width = scale * 0.85;
            // At least six rings; otherwise about one ring per 0.9 × scale of height.
            int rings = (int) Math.max(6, top / (scale * 0.9));
            for (int i = 0; i < rings; i++) {
                double h = top * (i + 0.5) / rings;
                // Math.max(1, top) keeps the ratios finite while top is still near zero; spread
                // goes from 1 at the base to 1.5 at the top.
                double spread = 1.0 + 0.5 * (h / Math.max(1, top)); // columns spread as they rise
                // The hot tint applies only to the lower 45% of the column and only during the
                // first 6 s.
                double hot = Math.max(0, 1.0 - t / 6.0) * Math.max(0, 1.0 - h / Math.max(1, top * 0.45));
                double green = 0.86 + 0.14 * hot;
                double blue = 0.72 + 0.28 * hot * hot;
                blob(consumer, matrix, right, up, x, y + h, z, (float) (width * spread),
                        argb(fade * 0.05, 1, green, blue), 5, i * 37L);
            }

            // Phase 5: the mushroom cap spreads and droops at the top of the column.
            double cap = Mth.clamp((t - 1.2) / 7.0, 0, 1);
            // The cap appears at 1.2 s, grows for 7 s and shares the column's fade.
            if (cap > 0) {
                double capRadius = scale * (1.6 + 5.4 * cap);
                double capY = y + top * 0.92;
                int shells = 5;
                for (int ring = 1; ring <= shells; ring++) {
                    double f = ring / (double) shells;
                    double capRing = capRadius * f;
                    // Droop grows with f², so outer rings hang lower; the outermost ring droops
                    // 0.78 × capRadius.
                    double droop = f * f * capRadius * 0.78;
                    // Puff count follows the ring's circumference: capRing = 7 × scale gives
                    // floor(11.2) × 4 = 44, and never fewer than 8.
                    int seg = Math.max(8, (int) (capRing * 1.6 / scale) * 4);
                    for (int i = 0; i < seg; i++) {
                        // The 0.37 × ring offset staggers each ring's puffs against the ring
                        // inside it.
                        double angle = 2 * Math.PI * (i + 0.37 * ring) / seg;
                        puff(consumer, matrix, right, up,
                                x + capRing * Math.cos(angle), capY - droop, z + capRing * Math.sin(angle),
                                (float) (scale * (1.1 + 0.7 * f)), argb(fade * 0.04, 1, 0.90, 0.80));
                    }
                }
                blob(consumer, matrix, right, up, x, capY + scale * 0.3, z, (float) (capRadius * 0.55),
                        argb(fade * 0.045, 1, 0.92, 0.84), 11, 991);
            }
        }
    }

    /** A cluster of deterministic billboard puffs approximating a sphere. */
    private static void blob(VertexConsumer consumer, Matrix4f matrix, Vec3 right, Vec3 up,
                             double cx, double cy, double cz, float radius, int color, int count, long seed) {
        // A central puff plus count outer puffs. Each outer puff uses three hash values (indices
        // 3i, 3i+1, 3i+2) for its angle, elevation and distance, set between 35% and 90% of
        // radius, with vertical offsets squashed to 70%. The same seed gives the same layout every
        // frame.
        puff(consumer, matrix, right, up, cx, cy, cz, radius, color);
        for (int i = 0; i < count; i++) {
            double theta = hash(seed, i * 3L) * Math.PI * 2;
            double phi = hash(seed, i * 3L + 1) * Math.PI - Math.PI / 2;
            double distance = radius * (0.35 + 0.55 * hash(seed, i * 3L + 2));
            puff(consumer, matrix, right, up,
                    cx + distance * Math.cos(phi) * Math.cos(theta),
                    cy + distance * Math.sin(phi) * 0.7,
                    cz + distance * Math.cos(phi) * Math.sin(theta),
                    radius * 0.72f, color);
        }
    }

    /** A camera-facing billboard quad, emitted with both windings. */
    private static void puff(VertexConsumer consumer, Matrix4f matrix, Vec3 right, Vec3 up,
                             double px, double py, double pz, float r, int c) {
        double rxR = right.x * r, ryR = right.y * r, rzR = right.z * r;
        double uxR = up.x * r, uyR = up.y * r, uzR = up.z * r;
        // Corners a, b, c and d go round a square of side 2r centred on p: lower-left,
        // lower-right, upper-right, upper-left in the billboard plane.
        float ax = (float) (px - rxR - uxR), ay = (float) (py - ryR - uyR), az = (float) (pz - rzR - uzR);
        float bx = (float) (px + rxR - uxR), by = (float) (py + ryR - uyR), bz = (float) (pz + rzR - uzR);
        float cx = (float) (px + rxR + uxR), cy = (float) (py + ryR + uyR), cz = (float) (pz + rzR + uzR);
        float dx = (float) (px - rxR + uxR), dy = (float) (py - ryR + uyR), dz = (float) (pz - rzR + uzR);
        Render.positionColor(consumer, matrix, ax, ay, az, c);
        Render.positionColor(consumer, matrix, bx, by, bz, c);
        Render.positionColor(consumer, matrix, cx, cy, cz, c);
        Render.positionColor(consumer, matrix, dx, dy, dz, c);
        // The second pass repeats the corners in reverse order, so the puff shows from both sides.
        Render.positionColor(consumer, matrix, ax, ay, az, c);
        Render.positionColor(consumer, matrix, dx, dy, dz, c);
        Render.positionColor(consumer, matrix, cx, cy, cz, c);
        Render.positionColor(consumer, matrix, bx, by, bz, c);
    }

    private static int argb(double alpha, double red, double green, double blue) {
        return (channel(alpha) << 24) | (channel(red) << 16) | (channel(green) << 8) | channel(blue);
    }

    private static int channel(double value) {
        // Out-of-range inputs saturate: 0.3 gives 77, 1.2 gives 255, and a negative value gives 0.
        return Mth.clamp((int) Math.round(value * 255.0), 0, 255);
    }

    /** Deterministic pseudo-random in [0, 1) - cheap integer hash, no RNG object. */
    private static double hash(long seed, long index) {
        // Mixes seed and index with two large odd multipliers, letting overflow wrap, then
        // xor-shifts and multiplies to spread the high bits down; the top 53 bits divided by 2^53
        // land in [0, 1).
        long h = seed * 6364136223846793005L + index * 1442695040888963407L;
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double sqr(double v) {
        return v * v;
    }
}
