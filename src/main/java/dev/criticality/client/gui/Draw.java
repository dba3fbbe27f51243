package dev.criticality.client.gui;

import dev.criticality.platform.Ids;
import dev.criticality.platform.client.ClientPlatform;
import dev.criticality.transfer.FluidAmount;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Widget primitives for the machine screens: the tiled metal panel with its bevel and
 * corner screws, recessed wells, slot frames, buttons, captions, bars, gauges and lamps.
 * Stateless: every call gets the exact geometry it draws.
 *
 * <p>Levels are passed as 0..1 {@code double}s. Coordinates are integer GUI pixels.
 */
public final class Draw {

    private Draw() {}

    // --- palette (ARGB) ---

    /** Control-panel sheet: mid industrial grey. */
    public static final int PANEL = 0xFF3C4247;
    /** Light grey bevel tone. */
    public static final int PANEL_LIGHT = 0xFF6B747B;
    /** Dark bevel shadow (bottom + right of the panel). */
    public static final int PANEL_DARK = 0xFF202427;
    /** Dark fill inside recessed wells. */
    public static final int WELL = 0xFF0B0E10;
    /** Lighter lip at the bottom and right of a well. */
    public static final int WELL_EDGE = 0xFF5E676E;

    /** Light panel text. */
    public static final int TEXT = 0xFFE2E4DA;
    /** Muted text. */
    public static final int TEXT_DIM = 0xFF9CA3A0;

    /** Teal accent. */
    public static final int ACCENT = 0xFF4FC8C0;
    /** Warning amber. */
    public static final int WARNING = 0xFFFFB234;
    /** Alarm red. */
    public static final int ALARM = 0xFFFF5442;
    /** Healthy indicator green. */
    public static final int GOOD = 0xFF6BDB6E;
    public static final int ENERGY = 0xFFE0503C;
    public static final int HEAT = 0xFFFF8A2A;

    // --- button cap colours ---
    public static final int CAP = 0xFF5D676F;
    public static final int CAP_GREEN = 0xFF2E7C47;
    public static final int CAP_RED = 0xFFA82A20;
    public static final int CAP_AMBER = 0xFFB4720F;

    /** Engraved label colour for captions and inventory labels. */
    public static final int ENGRAVED = 0xFFB9BFB8;

    /** Metal panel texture tiled behind every panel. */
    private static final ResourceLocation PLATE = Ids.of("criticality", "textures/gui/panel.png");

    /** One tile of the sheet. Panels are cut into tiles this size so a large window
     *  repeats a natural-size texture instead of stretching one. */
    private static final int PLATE_SIZE = 64;

    /** Near-black outline colour around panels, buttons and lamps. */
    private static final int OUTLINE = 0xFF0C0E10;

    // ---------------------------------------------------------------- panel / well / groove

    /** The panel backdrop: the tiled metal sheet inside a dark outline, with a raised
     *  top-left bevel, a shadowed bottom-right bevel and a screw in each corner. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        int r = x + w;
        int b = y + h;

        // -- the metal sheet, repeated in natural 64px tiles inside the outline --
        for (int ty = y + 1; ty < b - 1; ty += PLATE_SIZE) {
            for (int tx = x + 1; tx < r - 1; tx += PLATE_SIZE) {
                // The last tile in each row and column is cut short to what fits inside the
                // outline; u and v stay at 0, so each tile shows the top-left of the texture
                // rather than continuing it. For example, a 100px-wide panel has 98px inside,
                // drawn as one 64px tile and one 34px tile.
                g.blit(PLATE, tx, ty, 0.0F, 0.0F,
                        Math.min(PLATE_SIZE, r - 1 - tx), Math.min(PLATE_SIZE, b - 1 - ty),
                        PLATE_SIZE, PLATE_SIZE);
            }
        }

        // -- the outline -----------------------------------------------------
        g.fill(x + 1, y,         r - 1, y + 1,     OUTLINE);
        // The four outline strips stop one pixel short of each corner, so the corner pixels keep
        // the tiled sheet and the outline reads as rounded.
        g.fill(x + 1, b - 1,     r - 1, b,         OUTLINE);
        g.fill(x,     y + 1,     x + 1, b - 1,     OUTLINE);
        g.fill(r - 1, y + 1,     r,     b - 1,     OUTLINE);

        // -- the bevel ---------------------------------------------------------
        // Top and left rise toward the light; bottom and right fall into shadow.
        int bevelLight = 0xFF8C959B;
        int bevelShadow = 0xFF202427;

        g.fill(x + 1,     y + 1,     r - 2, y + 2,     bevelLight);
        g.fill(x + 1,     y + 1,     x + 2, b - 2,     bevelLight);
        g.fill(x + 2,     y + 2,     r - 3, y + 3,     0x40FFFFFF);
        g.fill(x + 2,     y + 2,     x + 3, b - 3,     0x40FFFFFF);
        g.fill(x + 2,     b - 2,     r - 1, b - 1,     bevelShadow);
        g.fill(r - 2,     y + 2,     r - 1, b - 1,     bevelShadow);
        g.fill(x + 3,     b - 3,     r - 2, b - 2,     0x50000000);
        g.fill(r - 3,     y + 3,     r - 2, b - 2,     0x50000000);
        // One mid-tone pixel at the bottom-left and one at the top-right, where the light and
        // shadow bevels meet, so neither edge runs straight into the other.
        g.fill(x + 1,     b - 2,     x + 2, b - 1,     0xFF5A6268);
        g.fill(r - 2,     y + 1,     r - 1, y + 2,     0xFF5A6268);

        // -- corner screws -------------------------------------------------------
        screw(g, x + 4,     y + 4,     0);
        // Each screw's 3x3 head sits 4px in from its two nearest edges. A turn of 0 to 3 gives the
        // two top screws a horizontal slot and a vertical one, and the same for the bottom pair.
        screw(g, r - 7,     y + 4,     1);
        screw(g, x + 4,     b - 7,     2);
        screw(g, r - 7,     b - 7,     3);
    }

    /** A 3x3 screw head; even {@code turn}s get a horizontal slot, odd ones a vertical slot. */
    public static void screw(GuiGraphics g, int x, int y, int turn) {
        int fastener = 0xFF7E878D;
        int fastenerDark = 0xFF262A2D;
        int pinhole = 0xFFB6BEC2;
        g.fill(x, y, x + 3, y + 3, fastener);
        g.fill(x, y, x + 3, y + 1, fastenerDark);
        g.fill(x, y, x + 1, y + 3, fastenerDark);
        g.fill(x + 1, y + 1, x + 2, y + 2, pinhole);
        // A negative turn has a remainder of -1 when odd, which also takes the vertical branch.
        if (turn % 2 == 0) {
            g.fill(x, y + 1, x + 3, y + 2, 0xFF33383C);
        } else {
            g.fill(x + 1, y, x + 2, y + 3, 0xFF33383C);
        }
    }

    /** A horizontal seam across the panel: a dark line with a faint highlight below. */
    public static void groove(GuiGraphics g, int x0, int x1, int y) {
        g.fill(x0, y,     x1, y + 1, 0xFF1E2225);
        g.fill(x0, y + 1, x1, y + 2, 0x30FFFFFF);
    }

    // ---------------------------------------------------------------- button

    /**
     * A raised button: a dark frame around a body of colour {@code fill}, with highlight
     * and shadow edges derived from that colour. While hovered the body is lighter, drops
     * by one pixel and loses its bottom shadow so it reads as pressed. The label is white
     * with a drop shadow, scaled down to fit the face if needed.
     */
    public static void button(GuiGraphics g, Font font, int x, int y, int w, int h,
                              Component label, int fill, boolean hovered) {
        // 1px dark frame
        g.fill(x, y, x + w, y + h, 0xFF0C0E10);
        // Only the body is lightened; the 1px frame drawn above keeps its colour.
        int body = hovered ? lerpColor(fill, 0xFFFFFFFF, 0.12) : fill; // lighter while hovered
        // hovered presses the body down by one pixel
        int t = y + (hovered ? 2 : 1);
        int bot = y + h - 1;
        g.fill(x + 1, t, x + w - 1, bot, body);                                 // body
        g.fill(x + 1, t, x + w - 1, t + 1, lerpColor(body, 0xFFFFFFFF, 0.38));  // top highlight
        g.fill(x + 1, t, x + 2,     bot,    lerpColor(body, 0xFFFFFFFF, 0.20)); // left highlight
        if (!hovered) {
            g.fill(x + 1, bot - 1, x + w - 1, bot,    lerpColor(body, 0xFF000000, 0.45)); // bottom shadow
        }
        g.fill(x + w - 2, t + 1, x + w - 1, bot,     lerpColor(body, 0xFF000000, 0.30));   // right shadow
        // label: white + drop shadow, autosized
        g.pose().pushPose();
        // The scale only ever shrinks the label, so that it fits inside w - 4. The max(1, ...)
        // avoids dividing by zero for an empty label. For example, a 60px-wide label on a 34px
        // button gives 30/60 = 0.5.
        float s = Math.min(1.0f, (w - 4.0f) / Math.max(1, font.width(label)));
        float dy = hovered ? 1.0f : 0.0f;
        // The translation centres the 8px glyph row at scale s, and the label drops by the same
        // one pixel as the pressed body.
        g.pose().translate(x + w / 2.0f, y + (h - 8.0f * s) / 2.0f + dy, 0.0f);
        g.pose().scale(s, s, 1.0f);
        // Half the unscaled width is used because the pose is already scaled, so the label is
        // centred on the translated x.
        g.drawString(font, label, -font.width(label) / 2, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    // ---------------------------------------------------------------- engraved captions

    /** A small engraved caption centred on {@code cx}, scaled to fit a 40px column.
     *  Non-shadowed. */
    public static void caption(GuiGraphics g, Font font, Component text, int cx, int y) {
        caption(g, font, text, cx, y, 40);
    }

    /** {@link #caption} with an explicit column width, for captions centred over a group of
     *  gauges that spans more than a single bar. */
    public static void caption(GuiGraphics g, Font font, Component text, int cx, int y, int column) {
        // scaled to fit the column, but never larger than 0.6 (about 5px tall)
        float s = Math.min(0.6f, column / (float) Math.max(1, font.width(text)));
        g.pose().pushPose();
        g.pose().translate(cx, y + (5.0f - 8.0f * s) / 2.0f, 0.0f);
        g.pose().scale(s, s, 1.0f);
        g.drawString(font, text, -font.width(text) / 2, 0, ENGRAVED, false);
        g.pose().popPose();
    }

    /** A right-pointing progress arrow: a thin lane ending in a triangular head, lit in
     *  {@code color} from the left up to {@code fraction} (0..1) of its width and dark
     *  beyond. */
    public static void arrow(GuiGraphics g, int x, int cy, int w, double fraction, int color) {
        // The last 5 pixels of the arrow form the head.
        int tail = x + w - 5;
        // The lit span is measured over the whole width, head included, so a fraction of 1 lights
        // the tip as well.
        int fill = x + (int) Math.round(Math.max(0, Math.min(1, fraction)) * w);
        for (int px = x; px < x + w; px++) {
            // the triangle head narrows toward the tip; the body is a 3px lane
            int half = (px < tail) ? 1 : Math.max(0, 4 - (px - tail));
            int top = cy + 4 - half;
            int bot = cy + 5 + half;
            boolean lit = px < fill;
            g.fill(px, top, px + 1, bot, lit ? color : WELL);
            if (lit) {
                // Highlight along the top of the lit part, then the edge rails.
                g.fill(px, top,     px + 1, top + 1, lerpColor(color, 0xFFFFFFFF, 0.35));
                g.fill(px, top - 1, px + 1, top,     0xFF15181B);
                g.fill(px, bot,     px + 1, bot + 1, 0xFF5E676E);
            } else {
                // Unlit part: only the edge rails.
                g.fill(px, top - 1, px + 1, top,     0xFF15181B);
                g.fill(px, bot,     px + 1, bot + 1, 0xFF5E676E);
            }
        }
    }

    /** Draws {@code text} left-aligned at {@code x} but shrinks it (centred vertically on
     *  the row, down to half size) if it would overrun {@code width}. */
    public static void fitted(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        int tw = font.width(text);
        if (tw <= width) {
            g.drawString(font, text, x, y, color, false);
            return;
        }
        // Shrinking stops at half size, so text more than twice the width still overruns it.
        float s = Math.max(0.5f, width / (float) tw);
        int row = 8;
        g.pose().pushPose();
        g.pose().translate(x, y + (row - row * s) / 2.0f, 0.0f);
        g.pose().scale(s, s, 1.0f);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    // ---------------------------------------------------------------- well

    /**
     * A recessed well: a dark tray with a darker top/left edge and a lighter bottom/right
     * lip. Wells large enough also get a faint inner highlight along the top and left.
     */
    public static void well(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF0B0E10);
        g.fill(x, y, x + w, y + 1, 0xFF15181B);
        g.fill(x, y, x + 1, y + h, 0xFF15181B);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF5E676E);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF5E676E);
        // The inner highlight is left out of small wells, where it would cover most of the tray.
        // It runs at most 6px down the left side.
        if (h > 6 && w > 4) {
            g.fill(x + 1, y + 1, x + w - 1, y + 2, 0x16FFFFFF);
            g.fill(x + 1, y + 2, x + 2, y + Math.min(h - 1, 6), 0x0CFFFFFF);
        }
    }

    /**
     * An inset 18x18 slot frame around the 16x16 item at {@code (x, y)}: dark top/left,
     * light bottom/right, with panel-coloured corners where the two meet.
     */
    public static void slot(GuiGraphics g, int x, int y) {
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF2B3034);
        g.fill(x - 1, y - 1, x + 17, y,      0xFF141719);
        g.fill(x - 1, y - 1, x,      y + 17, 0xFF141719);
        g.fill(x - 1, y + 16, x + 17, y + 17, 0xFF737C82);
        g.fill(x + 16, y - 1, x + 17, y + 17, 0xFF737C82);
        // The bottom-left and top-right corner pixels use the PANEL colour, so the dark and light
        // edges do not touch.
        g.fill(x - 1, y + 16, x,      y + 17, 0xFF3C4247);
        g.fill(x + 16, y - 1, x + 17, y,      0xFF3C4247);
    }

    // ---------------------------------------------------------------- vertical bar

    /**
     * A vertical level bar: a recessed {@code w}x{@code h} well filled from the bottom
     * to {@code fraction} in {@code color}, with a lit left edge, a shaded right edge,
     * a bright top surface and a tick scale.
     *
     * <p>{@code fraction} is clamped to 0..1.
     */
    public static void verticalBar(GuiGraphics g, int x, int y, int w, int h, double fraction, int color) {
        well(g, x, y, w, h);
        int inner = h - 2;
        // The fill is measured inside the 1px well border. For example, h = 50 and fraction 0.5
        // give a 24px column.
        int fill = (int) Math.round(Math.max(0, Math.min(1, fraction)) * inner);
        // When nothing is filled, only the tick scale is drawn over the empty well.
        if (fill <= 0) {
            scale(g, x, y, w, h);
            return;
        }
        // column starts one px in from the well's left edge
        int colX = x + 1;
        int top = y + 1 + inner - fill;
        g.fill(colX, top, x + w - 1, y + 1 + inner, color);
        g.fill(colX, top, colX + 1, y + 1 + inner, brighten(color));          // bright column lip
        if (w > 6) {
            // wider bars get a second, softer highlight column
            g.fill(x + 2, top, x + 3, y + 1 + inner, lerpColor(color, 0xFFFFFFFF, 0.12));
        }
        // darken the trailing edge and add a 1px surface across the top of the fill.
        g.fill(x + w - 2, top, x + w - 1, y + 1 + inner, lerpColor(color, 0xFF000000, 0.35));
        g.fill(colX, top, x + w - 1, top + 1, lerpColor(color, 0xFFFFFFFF, 0.45));

        scale(g, x, y, w, h);
    }

    /** Faint tick marks at each eighth of a vertical well's inner height, along its right
     *  side. The middle tick is longest; odd eighths are only drawn on wells at least
     *  30px deep inside. */
    private static void scale(GuiGraphics g, int x, int y, int w, int h) {
        int inner = h - 2;
        int bottom = y + 1 + inner;
        int tickColor = 0x70FFFFFF;
        for (int eighth = 1; eighth < 8; eighth++) {
            // Integer division rounds each tick toward the bottom. For example, inner = 20 puts
            // the middle tick 10px above the bottom.
            int tickY = bottom - inner * eighth / 8;
            int len = eighth == 4 ? 4 : eighth % 2 == 0 ? 3 : 2;
            // On shallow wells, only the quarter ticks (2, 4 and 6) are drawn.
            if (inner >= 30 || eighth % 2 != 1) {
                g.fill(x + w - 1 - len, tickY, x + w - 1, tickY + 1, tickColor);
            }
        }
    }

    // ---------------------------------------------------------------- horizontal bar

    /**
     * A horizontal level bar: a recessed well filled from the left edge to
     * {@code fraction} in {@code color}, with a bright top row and, when tall enough,
     * a shaded bottom row.
     */
    public static void horizontalBar(GuiGraphics g, int x, int y, int w, int h, double fraction, int color) {
        well(g, x, y, w, h);
        int inner = w - 2;
        int fill = (int) Math.round(Math.max(0, Math.min(1, fraction)) * inner);
        if (fill <= 0) {
            return;
        }
        int rowY = y + 1;
        g.fill(x + 1, rowY, x + 1 + fill, y + h - 1, color);
        g.fill(x + 1, rowY, x + 1 + fill, rowY + 1, brighten(color));          // bright row lip
        if (h > 4) {
            g.fill(x + 1, y + h - 2, x + 1 + fill, y + h - 1, lerpColor(color, 0xFF000000, 0.30)); // shaded foot
        }
    }

    // ---------------------------------------------------------------- fluid gauge

    /**
     * A fluid tank gauge: a well filled to {@code amount/capacity} with the fluid's own
     * still sprite, tinted as the fluid is tinted in the world. Liquids fill from the
     * bottom, gases from the top. Nothing is drawn in the well when the fluid is empty or
     * {@code capacity} is not positive.
     */
    public static void fluidGauge(GuiGraphics g, int x, int y, int w, int h, FluidAmount fluid, int capacity) {
        well(g, x, y, w, h);
        if (fluid.isEmpty() || capacity <= 0) {
            return;
        }
        int innerW = w - 2;
        int inner = h - 2;
        // Rounding up means any non-zero amount shows at least one pixel. min(1.0, ...) stops an
        // over-full tank from drawing past the well.
        int fill = (int) Math.ceil(Math.min(1.0, fluid.amount() / (double) capacity) * inner);
        TextureAtlasSprite still = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ClientPlatform.fluidStillTexture(fluid.fluid()));
        int tint = ClientPlatform.fluidTint(fluid.fluid());
        // The sprite is multiplied by the fluid's tint; its alpha is kept at least 0.35.
        float a = ((tint >>> 24) & 0xFF) / 255.0f;
        float r = ((tint >>> 16) & 0xFF) / 255.0f;
        float gr = ((tint >>> 8) & 0xFF) / 255.0f;
        float b = (tint & 0xFF) / 255.0f;

        boolean vapour = ClientPlatform.fluidIsGas(fluid.fluid());
        int bottom = y + 1 + inner;
        // Tile the fill in 16px blocks: a gas hangs down from the top, a liquid rises
        // from the bottom.
        int drawn = 0;
        while (drawn < fill) {
            int tileH = Math.min(16, fill - drawn);
            // Gas tiles start at the top and move down; liquid tiles end at the bottom and move
            // up.
            int ty = vapour ? y + 1 + drawn : bottom - drawn - tileH;
            for (int tx = 0; tx < innerW; tx += 16) {
                int tileW = Math.min(16, innerW - tx);
                // Narrower or shorter tiles use only part of the sprite, so the edge tiles are
                // cropped, not squeezed.
                g.blit(x + 1 + tx, ty, 0, tileW, tileH, still, r, gr, b, Math.max(0.35f, a));
            }
            drawn += tileH;
        }
        scale(g, x, y, w, h);
    }

    /**
     * A vertical bar filled to where {@code temperature} lies between {@code ambient}
     * and {@code melt}, coloured along {@link #heatColor}.
     */
    public static void thermometer(GuiGraphics g, int x, int y, int w, int h,
                                   double temperature, double ambient, double melt) {
        // No guard here: if melt equals ambient, this is a division by zero giving infinity or
        // NaN. Values outside the range are clamped later by verticalBar and heatColor.
        double frac = (temperature - ambient) / (melt - ambient);
        verticalBar(g, x, y, w, h, frac, heatColor(frac));
    }

    /** Colour ramp for a 0..1 heat fraction: blue → cyan → amber → red → white-hot. */
    public static int heatColor(double frac) {
        double f = Math.max(0, Math.min(1, frac));
        int[] stops = {0xFF3A6FE0, 0xFF40C4CC, 0xFFFFB020, 0xFFFF4B3E, 0xFFFFF0D0};
        double scaled = f * (stops.length - 1);
        // The index is capped so that f = 1 blends fully into the last stop instead of indexing
        // past the array. For example, f = 0.6 gives scaled 2.4, which is 40% of the way from
        // amber to red.
        int i = Math.min(stops.length - 2, (int) scaled);
        return lerpColor(stops[i], stops[i + 1], scaled - i);
    }

    /** Linear blend between two ARGB colours by fraction {@code t} in 0..1. */
    public static int lerpColor(int a, int b, double t) {
        // Each channel is blended separately and rounded. A t outside 0..1 could push a channel
        // past 0..255 and carry over into its neighbour.
        int aa = (int) Math.round(((a >>> 24) & 0xFF) + (((b >>> 24) & 0xFF) - ((a >>> 24) & 0xFF)) * t);
        int ar = (int) Math.round(((a >>> 16) & 0xFF) + (((b >>> 16) & 0xFF) - ((a >>> 16) & 0xFF)) * t);
        int ag = (int) Math.round(((a >>> 8)  & 0xFF) + (((b >>> 8)  & 0xFF) - ((a >>> 8)  & 0xFF)) * t);
        int ab = (int) Math.round(((a)        & 0xFF) + (((b)        & 0xFF) - ((a)        & 0xFF)) * t);
        return (aa << 24) | (ar << 16) | (ag << 8) | ab;
    }

    private static int brighten(int color) {
        return lerpColor(color, 0xFFFFFFFF, 0.30);
    }

    // ---------------------------------------------------------------- lamp

    /**
     * A 5x5 indicator lamp: a 3x3 lens in a dark rim. When {@code lit} the lens shows
     * {@code color} with a highlight and a shade; otherwise a darkened version of it with
     * a faint glint.
     */
    public static void lamp(GuiGraphics g, int x, int y, boolean lit, int color) {
        // rounded dark rim
        g.fill(x + 1, y, x + 4, y + 5, 0xFF0C0E10);
        g.fill(x,     y + 1, x + 5, y + 4, 0xFF0C0E10);

        int face = lit ? color : lerpColor(color, 0xFF101214, 0.72);
        g.fill(x + 1, y + 1, x + 4, y + 4, face);
        if (lit) {
            // Bright dot at the top left, shade at the bottom right.
            g.fill(x + 1, y + 1, x + 2, y + 2, lerpColor(color, 0xFFFFFFFF, 0.7));
            g.fill(x + 3, y + 3, x + 4, y + 4, lerpColor(color, 0xFF000000, 0.25));
        } else {
            g.fill(x + 1, y + 1, x + 2, y + 2, 0x30FFFFFF);
        }
    }

}
