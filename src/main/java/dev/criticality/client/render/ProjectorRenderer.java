package dev.criticality.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.criticality.content.projector.BlueprintProjectorBlockEntity;
import dev.criticality.content.tool.StructureProjectorItem;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The blueprint projection — client-side, all of it.
 *
 * <p>Each cell that is not yet built is drawn as a tinted, pulsing box textured with the wanted
 * block model's particle sprite, via {@link FluidRendering#box}, into one translucent atlas
 * buffer.
 */
public final class ProjectorRenderer {
    /** Tint of a missing block's ghost. */
    private static final int GHOST_TINT = 0x9FEFFF;
    /** Tint of a ghost whose block is in your main hand. */
    private static final int HELD_TINT = 0xFFFFFF;
    /** Something is in the way: a translucent red box, not a picture of the wrong block. */
    private static final int WRONG = 0xB0FF4B3E;

    /** How far from the viewer a projection is still drawn. */
    private static final double RANGE = 96.0;
    /** How far the look-at label searches along the view ray. */
    private static final double REACH = 12.0;

    /** Placed projectors seen by the client; pruned once removed or in another level. */
    private static final Set<BlueprintProjectorBlockEntity> PROJECTORS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private ProjectorRenderer() {
    }

    /** Remembers a projector so its projection is drawn. Idempotent. */
    public static void track(final BlueprintProjectorBlockEntity projector) {
        PROJECTORS.add(projector);
    }

    /**
     * Every projection to draw: the projector item in a hand and every visible projector near
     * enough to draw. One pass, so the ghost, the look-at label and the needs pane all agree on
     * what is on offer.
     */
    private static List<Projection> projections(final Player player, final Level level, final Vec3 eye) {
        final var out = new ArrayList<Projection>();
        // The main hand takes precedence; the offhand projector is used only if the main hand
        // holds none.
        var held = player.getMainHandItem();
        if (!(held.getItem() instanceof StructureProjectorItem)) {
            held = player.getOffhandItem();
        }
        if (held.getItem() instanceof StructureProjectorItem) {
            final var projection = StructureProjectorItem.projection(held);
            if (projection != null && projection.anchor().distToCenterSqr(eye) <= RANGE * RANGE) {
                out.add(projection);
            }
        }
        for (final var it = PROJECTORS.iterator(); it.hasNext(); ) {
            final var projector = it.next();
            // Stale projectors are dropped through the iterator while scanning, so the set does
            // not grow with every projector ever seen. A projector in another level must be
            // tracked again to reappear.
            if (projector.isRemoved() || projector.getLevel() != level) {
                it.remove();
                continue;
            }
            // Range is measured from the projector block, not from the projection's anchor as for
            // the held item.
            final var projection = projector.visible() ? projector.projection() : null;
            if (projection != null && projector.getBlockPos().distToCenterSqr(eye) <= RANGE * RANGE) {
                out.add(projection);
            }
        }
        return out;
    }

    /** Draws the ghosts of every unfinished cell in range. */
    public static void render(final PoseStack poseStack, final Camera camera, final float partialTick) {
        final var mc = Minecraft.getInstance();
        final var player = mc.player;
        final var level = mc.level;
        if (player == null || level == null) {
            return;
        }

        final var cam = camera.getPosition();
        final var projections = projections(player, level, cam);
        if (projections.isEmpty()) {
            return;
        }

        // The block you are holding: a ghost of what you came to place is drawn brighter.
        final Block heldBlock = player.getMainHandItem().getItem() instanceof final BlockItem bi
                ? bi.getBlock()
                : null;
        // The sine keeps pulse between 0.5 and 1.0. Ghost alpha therefore swings between 0x40 and
        // 0x80, and held alpha between 0x54 and 0xA8.
        final var pulse = 0.75f + 0.25f * Mth.sin((level.getGameTime() + partialTick) * 0.15f);
        final var alpha = (int) (0x80 * pulse);
        // The tint constants carry no alpha byte, so OR-ing the shifted alpha in cannot collide
        // with the colour bits. WRONG already carries its own fixed alpha.
        final var ghostColor = (alpha << 24) | GHOST_TINT;
        final var heldAlpha = (int) (0xA8 * pulse) << 24;
        final var heldColor = heldAlpha | HELD_TINT;

        final var dispatcher = mc.getBlockRenderer();
        final var buffers = mc.renderBuffers().bufferSource();
        final var translucent = RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS);
        final var atlasBuffer = buffers.getBuffer(translucent);
        // Full brightness: the ghost must read in sunlight and in a dark cellar alike.
        final var light = 0xF000F0;

        poseStack.pushPose();
        // Block positions are in world space, so the pose is shifted by the camera once for every
        // ghost drawn below.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        for (final var projection : projections) {
            final var origin = projection.origin();
            for (final var entry : projection.blueprint().entries()) {
                if (!projection.shows(entry.pos().getY())) {
                    continue;
                }
                final var world = Blueprint.toWorld(entry.pos(), origin, projection.facing());
                final var wanted = entry.state().rotate(projection.rotation());
                final var status = Projection.status(level.getBlockState(world), wanted);
                if (status == Projection.Status.DONE) {
                    continue;
                }
                // Anything in the way gets a box slightly larger than the cell; a held block's
                // ghost nearly fills the cell; other ghosts are drawn well inside it.
                final var wrong = status == Projection.Status.WRONG;
                final var held = !wrong && heldBlock != null && wanted.is(heldBlock);
                // A negative inset grows the box 0.01 past each face, so it encloses the offending
                // block rather than z-fighting with it.
                final var inset = wrong ? -0.01f : held ? 0.04f : 0.20f;
                // The box is textured with the wanted block model's particle sprite.
                final var model = dispatcher.getBlockModel(wanted);
                final var sprite = model.getParticleIcon();
                poseStack.pushPose();
                poseStack.translate(world.getX(), world.getY(), world.getZ());
                FluidRendering.box(atlasBuffer, poseStack.last(), inset, inset, inset, 1f - inset, 1f - inset,
                        1f - inset, sprite,
                        wrong ? WRONG : held ? heldColor : ghostColor, light, true, true);
                poseStack.popPose();
            }
        }
        poseStack.popPose();
        // Only the translucent ghost type is flushed here; other buffers in the shared source are
        // left for their normal end of frame.
        buffers.endBatch(translucent);
    }

    /**
     * What you are looking at while the ghost is showing it — the wanted block and what is in
     * its way, if anything.
     */
    private record Looked(BlockState wanted, @Nullable BlockState inTheWay) {}

    private static @Nullable Looked looked;

    /**
     * What is needed to finish the projection you are carrying: one line per item, how many
     * are still missing, and how many you have on you.
     */
    private record Need(Item item, int missing, int carried) {}

    private static List<Need> needs = List.of();
    private static int heldDone;
    private static int heldTotal;
    private static int heldWrong;
    private static boolean heldActive;

    /** Client tick: re-aim the ghost label and recount the held projection. */
    public static void tick() {
        final var mc = Minecraft.getInstance();
        final var player = mc.player;
        final var level = mc.level;
        // Cleared every tick, so the label vanishes as soon as no ghost is aimed at, or when a
        // screen opens.
        looked = null;
        if (player == null || level == null) {
            heldActive = false;
            return;
        }

        // Every half second is plenty for a progress counter.
        if (level.getGameTime() % 10 == 0) {
            // The counts are refreshed only here. Between passes the pane shows figures up to ten
            // ticks old, and the rest of tick() still runs on the other ticks.
            countHeld(player, level);
        }

        // No look-at label behind an open screen.
        if (mc.screen != null) {
            return;
        }

        final var eye = player.getEyePosition();
        final var projections = projections(player, level, eye);
        if (projections.isEmpty()) {
            return;
        }

        // March along the view ray cell by cell. The first projection with anything wanted
        // there names it. The scan stops at the first non-replaceable block in the way, so the
        // label never names a cell behind the wall you are looking at.
        final var view = player.getViewVector(1.0f);
        final var step = view.scale(0.1);
        var p = eye;
        BlockPos lastCell = null;
        // 120 steps of 0.1 cover the 12-block REACH. A cell is tested only on the first step that
        // enters it.
        for (var i = 0; i < REACH * 10; i++) {
            p = p.add(step);
            final var cell = BlockPos.containing(p);
            if (cell.equals(lastCell)) {
                continue;
            }
            lastCell = cell;
            final var there = level.getBlockState(cell);
            for (final var projection : projections) {
                final var local = Blueprint.toLocal(cell, projection.origin(), projection.facing());
                // Layers hidden by the projection are treated as wanting nothing, so a hidden
                // ghost is never labelled.
                var wanted = projection.shows(local.getY()) ? projection.blueprint().at(local) : null;
                if (wanted == null) {
                    continue;
                }
                wanted = wanted.rotate(projection.rotation());
                final var status = Projection.status(there, wanted);
                if (status == Projection.Status.MISSING) {
                    looked = new Looked(wanted, null);
                    return;
                }
                if (status == Projection.Status.WRONG) {
                    looked = new Looked(wanted, there);
                    return;
                }
            }
            // The blocking cell itself is checked first, so a wrong block in the way is still
            // named before the scan stops.
            if (!there.canBeReplaced()) {
                return;
            }
        }
    }

    /** Walk the held projection and count what is done, wrong and still needed. */
    private static void countHeld(final Player player, final Level level) {
        var held = player.getMainHandItem();
        if (!(held.getItem() instanceof StructureProjectorItem)) {
            held = player.getOffhandItem();
        }
        final var projection = held.getItem() instanceof StructureProjectorItem
                ? StructureProjectorItem.projection(held) : null;
        heldActive = projection != null;
        if (projection == null) {
            needs = List.of();
            return;
        }
        final var missing = new LinkedHashMap<Item, Integer>();
        var done = 0;
        var total = 0;
        var wrong = 0;
        final var origin = projection.origin();
        for (final var entry : projection.blueprint().entries()) {
            if (!projection.shows(entry.pos().getY())) {
                continue;
            }
            final var wanted = entry.state().rotate(projection.rotation());
            // Unbuildable cells are left out of both the total and the shopping list, so they
            // never hold the counter below completion.
            if (!Projection.buildable(wanted)) {
                continue;
            }
            total++;
            final var world = Blueprint.toWorld(entry.pos(), origin, projection.facing());
            final var status = Projection.status(level.getBlockState(world), wanted);
            if (status == Projection.Status.DONE) {
                done++;
            } else {
                if (status == Projection.Status.WRONG) {
                    wrong++;
                }
                // A cell with the wrong block counts as still needed, as well as being counted as
                // wrong.
                missing.merge(Projection.itemFor(wanted), 1, Integer::sum);
            }
        }
        final var list = new ArrayList<Need>();
        for (final var e : missing.entrySet()) {
            list.add(new Need(e.getKey(), e.getValue(), player.getInventory().countItem(e.getKey())));
        }
        // Largest shortfall comes first. The sort is stable, so ties keep the blueprint order kept
        // by the LinkedHashMap.
        list.sort((a, b) -> Integer.compare(b.missing(), a.missing()));
        needs = list;
        heldDone = done;
        heldTotal = total;
        heldWrong = wrong;
    }

    /** The shopping list, docked to the right edge of the screen. */
    public static void renderNeeds(final GuiGraphics gg) {
        final var mc = Minecraft.getInstance();
        if (!heldActive || mc.options.hideGui || mc.screen != null) {
            return;
        }
        final var font = mc.font;
        // At most eight item rows are drawn. With eight rows, a "more" line and a wrong-block
        // line, the height is 24 + 144 + 10 + 10 = 188.
        final int rows = Math.min(8, needs.size());
        final int width = 150;
        final int height = 24 + rows * 18 + (heldWrong > 0 ? 10 : 0)
                + (needs.size() > rows ? 10 : 0);
        final var x = gg.guiWidth() - width - 4;
        // Centred vertically, but never closer than 4 pixels to the top of the screen.
        final var y = Math.max(4, (gg.guiHeight() - height) / 2);

        gg.pose().pushPose();
        // Pushed forward in depth so the pane draws over other HUD elements.
        gg.pose().translate(0, 0, 2400);
        gg.fill(x, y, x + width, y + height, 0xA0101418);
        gg.fill(x, y, x + width, y + 1, 0xFF40C4CC);
        gg.drawString(font, Component.translatable("gui.criticality.projector.hud_title"), x + 4, y + 4,
                0xFF9FEFFF, true);
        final var fraction = heldDone + "/" + heldTotal;
        gg.drawString(font, fraction, x + width - 4 - font.width(fraction), y + 4, 0xFFDCE6EC, true);

        var row = y + 16;
        if (needs.isEmpty()) {
            gg.drawString(font, Component.translatable("gui.criticality.projector.hud_done"), x + 4, row + 2,
                    0xFF48D27C, true);
        }
        for (var i = 0; i < rows; i++) {
            final var need = needs.get(i);
            final var icon = new ItemStack(need.item());
            gg.renderItem(icon, x + 3, row);
            gg.pose().pushPose();
            gg.pose().translate(x + 22, row + 1, 0);
            gg.pose().scale(0.75f, 0.75f, 1f);
            final var name = icon.getHoverName();
            // The text is drawn at 0.75 scale, so the 124 free pixels become (150 - 26) / 0.75 =
            // about 165 units of unscaled font width.
            gg.drawString(font, font.plainSubstrByWidth(name.getString(), (int) ((width - 26) / 0.75f)), 0, 0,
                    0xFFDCE6EC, true);
            gg.drawString(font, "×" + need.missing(), 0, 11, 0xFFDCE6EC, true);
            final var carried = Component.translatable("gui.criticality.projector.hud_carried", need.carried());
            gg.drawString(font, carried, (int) ((width - 26) / 0.75f) - font.width(carried), 11,
                    need.carried() >= need.missing() ? 0xFF48D27C
                            : need.carried() > 0 ? 0xFFFFB020 : 0xFF8C9CA8, true);
            gg.pose().popPose();
            row += 18;
        }
        if (needs.size() > rows) {
            gg.drawString(font,
                    Component.translatable("gui.criticality.projector.hud_more", needs.size() - rows),
                    x + 4, row, 0xFF8C9CA8, true);
            row += 10;
        }
        if (heldWrong > 0) {
            gg.drawString(font,
                    Component.translatable("gui.criticality.projector.hud_wrong", heldWrong),
                    x + 4, row, 0xFFFF7A6E, true);
        }
        gg.pose().popPose();
    }

    /** HUD: name the ghost you are aiming at, next to its item. */
    public static void renderLabel(final GuiGraphics gg) {
        // Read once into a local, so one frame uses a single snapshot of the aimed ghost.
        final var looked = ProjectorRenderer.looked;
        final var mc = Minecraft.getInstance();
        if (looked == null || mc.options.hideGui) {
            return;
        }
        final var font = mc.font;
        final var item = Projection.itemFor(looked.wanted());
        final Component name = looked.wanted().getBlock().getName();
        final Component line = looked.inTheWay() == null
                ? Component.translatable("gui.criticality.projector.ghost", name)
                : Component.translatable("gui.criticality.projector.ghost_wrong", name,
                        looked.inTheWay().getBlock().getName());
        final var width = font.width(line) + 22;
        final var x = (gg.guiWidth() - width) / 2;
        final var y = gg.guiHeight() / 2 + 12;
        gg.pose().pushPose();
        gg.pose().translate(0, 0, 2500);
        gg.fill(x - 2, y - 2, x + width + 2, y + 18, 0xA0101418);
        gg.renderItem(new ItemStack(item), x, y);
        gg.drawString(font, line, x + 20, y + 4,
                looked.inTheWay() == null ? 0xFF9FEFFF : 0xFFFF7A6E, true);
        gg.pose().popPose();
    }
}
