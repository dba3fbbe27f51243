package dev.criticality.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.criticality.inspect.InspectRequestPacket;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.InspectionGogglesItem;
import dev.criticality.platform.Ids;
import dev.criticality.platform.Network;
import dev.criticality.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.lwjgl.opengl.GL11;

/**
 * The goggles pane. While the goggles allow inspecting, the client {@linkplain #looking samples
 * the crosshair} and asks the server about that cell every {@value #REFRESH} ticks; the answer
 * is shown as an {@link dev.criticality.inspect.Inspection}. Once the answer stops arriving for
 * {@value #STALE} ticks, or the crosshair leaves the cell, the pane is no longer drawn.
 * <p>
 * The layout is a two-column panel: block name across the top, {@code label ... value} rows
 * beneath, with values coloured by their {@linkplain dev.criticality.inspect.Inspection.Tone
 * tone} against the dark backing.
 */
public final class GogglesOverlay {
    /** Ticks between server polls. */
    private static final int REFRESH = 5;
    /** Ticks a snapshot stays on screen once it stops being confirmed. */
    private static final int STALE = 40;

    private static final int PAD = 4;
    private static final int LINE = 10;
    /** Space between the crosshair and the pane corner. */
    private static final int GAP = 10;
    /** Room left of the title for the block's icon. */
    private static final int TITLE_INDENT = 18;
    private static final int TITLE_HEIGHT = 18;

    private static @Nullable BlockPos target;
    private static int sinceRequest;
    private static @Nullable BlockPos answered;
    private static @Nullable Inspection answer;
    private static int answerAge;

    private GogglesOverlay() {
    }

    /** A snapshot arrived for {@code pos}. */
    public static void receive(final BlockPos pos, final Inspection inspection) {
        answered = pos;
        answer = inspection;
        answerAge = 0;
    }

    /** End of client tick: follow the crosshair and keep the server answering it. */
    public static void tick() {
        final var mc = Minecraft.getInstance();
        // Counts up every tick, even with no target; only receive() resets it. Render hides the
        // pane once it passes STALE, i.e. 40 ticks without a fresh answer.
        answerAge++;
        final var looking = looking(mc);
        if (looking == null) {
            // Clearing the target hides the pane at once, because render requires a target.
            // Looking back at the same cell later counts as a new cell and triggers an immediate
            // request.
            target = null;
            return;
        }
        if (!looking.equals(target)) {
            target = looking;
            // Setting the counter to REFRESH makes the increment below reach the threshold, so a
            // new cell is asked about on this tick instead of up to five ticks later.
            sinceRequest = REFRESH;
        }
        if (++sinceRequest >= REFRESH) {
            sinceRequest = 0;
            Network.sendToServer(new InspectRequestPacket(looking));
        }
    }

    /** The block the wearer is actually looking at, or null. Block hits only — goggles read cells. */
    private static @Nullable BlockPos looking(final Minecraft mc) {
        if (mc.player == null || mc.level == null || !InspectionGogglesItem.canInspect(mc.player)) {
            return null;
        }
        if (mc.hitResult instanceof final BlockHitResult bhr
                && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            final var pos = bhr.getBlockPos();
            // No point asking about a cell more than 12 blocks from the wearer's eye.
            if (mc.player.getEyePosition().distanceToSqr(pos.getCenter()) > InspectRequestPacket.RANGE * InspectRequestPacket.RANGE) {
                return null;
            }
            return pos;
        }
        return null;
    }

    public static void render(final GuiGraphics gg) {
        final var mc = Minecraft.getInstance();
        // The answer must be for the cell under the crosshair now. An answer still in flight for
        // the previous cell is held back until a matching one arrives.
        if (target == null || answer == null || !target.equals(answered) || answerAge > STALE
                || answer.isEmpty() || mc.screen != null || mc.options.hideGui || mc.level == null) {
            return;
        }

        final var font = mc.font;
        final var state = mc.level.getBlockState(target);
        final var title = state.getBlock().getName();

        // Measure the two columns first so the backing plate fits its longest row.
        final List<Row> rows = new ArrayList<>();
        var labelW = 0;
        var valueW = 0;
        var titleW = font.width(title) + TITLE_INDENT;
        for (final var line : answer.lines()) {
            final var value = value(line);
            if (line.label().isEmpty()) {
                // Unlabelled rows span both columns, so their width counts against the title
                // width, not the label/value columns.
                rows.add(new Row(null, value, line.tone(), line.heading()));
                titleW = Math.max(titleW, font.width(value));
            } else {
                final var label = label(line.label());
                rows.add(new Row(label, value, line.tone(), false));
                labelW = Math.max(labelW, font.width(label));
                valueW = Math.max(valueW, font.width(value));
            }
        }
        // The label column gets two PADs of separation only if any labelled row exists. With
        // labelW 40 and valueW 30 that is 40+8+30 = 78, and w = 86 once side padding is added.
        final var bodyW = Math.max(titleW, labelW + (labelW > 0 ? PAD * 2 : 0) + valueW);
        final var w = bodyW + PAD * 2;
        // Three rows give 18 + 8 + 30 = 56 pixels.
        final var h = TITLE_HEIGHT + PAD * 2 + rows.size() * LINE;

        // Just off the crosshair's right edge, vertically centred on it: the pane must not
        // cover the very thing it is describing.
        var x = gg.guiWidth() / 2 + GAP + 6;
        // The pane is raised by at most 24 pixels, so a tall pane hangs downward from near the
        // crosshair instead of centring on it.
        var y = gg.guiHeight() / 2 - Math.min(h / 2, 24);
        // The clamps keep a 2-pixel margin on the right, top and bottom edges. A pane wider than
        // the screen still overflows on the left.
        x = Math.min(x, gg.guiWidth() - w - 2);
        y = Math.max(2, Math.min(y, gg.guiHeight() - h - 2));

        // Flush our own batch, then clear the depth buffer — we are about to lay a flat
        // backing plate over whatever the level put there, and that plate should win.
        gg.flush();
        // Clearing depth after the flush keeps text and fills already batched behind the plate.
        // The plate itself draws over anything the level left in the depth buffer.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
        gg.pose().pushPose();

        // Backing and border.
        gg.fill(x, y, x + w, y + h, 0xEC141A1F);
        gg.fill(x, y, x + w, y + 1, 0xFF4FC8C0);
        gg.fill(x, y + h - 1, x + w, y + h, 0xFF2C343B);
        gg.fill(x, y + 1, x + 1, y + h - 1, 0xFF2C343B);
        gg.fill(x + w - 1, y + 1, x + w, y + h - 1, 0xFF2C343B);

        // Title: the block's own item, then its name.
        final var icon = new ItemStack(state.getBlock().asItem());
        final var textLeft = x + PAD;
        final var top = y + PAD;
        if (!icon.isEmpty()) {
            gg.renderItem(icon, textLeft - 1, top - 1);
        }
        gg.drawString(font, title, textLeft + TITLE_INDENT, top + 4, 0xFF4FC8C0, false);

        var ry = top + TITLE_HEIGHT;
        for (final var row : rows) {
            if (row.heading()) {
                // Rule, then the section title.
                gg.fill(textLeft, ry, x + w - PAD, ry + 1, 0xFF2C343B);
                gg.drawString(font, row.value(), textLeft, ry + 2, 0xFFE2E4DA, false);
            } else if (row.label() == null) {
                gg.drawString(font, row.value(), textLeft, ry + 1, color(row.tone()), false);
            } else {
                gg.drawString(font, row.label(), textLeft, ry + 1, 0xFF9CA3A0, false);
                gg.drawString(font, row.value(), x + w - PAD - font.width(row.value()), ry + 1,
                        color(row.tone()), false);
            }
            ry += LINE;
        }
        gg.pose().popPose();
    }

    private record Row(@Nullable Component label, Component value, Inspection.Tone tone, boolean heading) {}

    private static int color(final Inspection.Tone tone) {
        return switch (tone) {
            case GOOD -> 0xFF6BDB6E;
            case WARNING -> 0xFFFFB234;
            case ALARM -> 0xFFFF5442;
            case DIM -> 0xFF9CA3A0;
            // NORMAL and any other tone share the plain body colour, which is also the heading
            // text colour.
            default -> 0xFFE2E4DA;
        };
    }

    // --- resolving a Line's tokens to text ---

    /** A label is a key for {@link Inspection#resolve}, or {@code #id} for a fluid. */
    private static Component label(final String label) {
        if (label.startsWith("#")) {
            return fluidName(label);
        }
        return Component.translatable(Inspection.resolve(label));
    }

    private static Component value(final Inspection.Line line) {
        if (line.value() == null) {
            // Without a value key, the first argument is shown literally, or nothing if there are
            // no arguments. Any further arguments are ignored.
            return Component.literal(line.args().length > 0 ? line.args()[0] : "");
        }
        final var args = new Object[line.args().length];
        for (var i = 0; i < args.length; i++) {
            args[i] = argument(line.args()[i]);
        }
        return Component.translatable(Inspection.resolve(line.value()), args);
    }

    private static Object argument(final String arg) {
        // "#" names a fluid and "@" a translation key. Anything else is passed to the translation
        // as plain text.
        if (arg.startsWith("#")) {
            return fluidName(arg);
        }
        if (arg.startsWith("@")) {
            return Component.translatable(arg.substring(1));
        }
        return arg;
    }

    private static Component fluidName(final String token) {
        final var id = Ids.tryParse(token.substring(1));
        // An unparseable fluid id is shown as the raw text without its "#", so the row still
        // renders.
        if (id == null) {
            return Component.literal(token.substring(1));
        }
        return Platform.fluidName(BuiltInRegistries.FLUID.get(id));
    }
}
