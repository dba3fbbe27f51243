/*
 * Draws the manual as an open book showing the physical pages at spread and spread + 1. Every path
 * that sets spread keeps it even. Each render repaints the cover and pages, lays each page's
 * elements out top to bottom, and rebuilds the hotspot list and the hovered item from nothing.
 * mouseClicked then acts on the hotspots the last frame produced. Arrows, keys, scrolling and
 * contents links all change spreads through turn or openChapter, and the hovered item's tooltip is
 * drawn after everything else.
 */
package dev.criticality.client.guide;

import dev.criticality.platform.BaseScreen;
import dev.criticality.platform.client.ClientPlatform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * The Operator's Manual, drawn as an open book showing two pages at a time.
 */
public class ManualScreen extends BaseScreen {

    // Page and cover geometry, in GUI pixels.
    private static final int PAGE_WIDTH = 140;
    private static final int PAGE_HEIGHT = 184;
    /**
     * Gap between the two page faces; the whole book is SPINE + 2 * (BORDER + PAGE_WIDTH) = 302 px
     * wide.
     */
    private static final int SPINE = 10;
    private static final int BORDER = 6;
    private static final int INSET_X = 10;
    private static final int INSET_TOP = 16;
    private static final int LINE = 10;
    /**
     * Height of a contents-link hit area. A link's layout height (LINE) plus drawPage's 4 px gap
     * is also 14, so consecutive link hotspots meet without overlapping.
     */
    private static final int LINK_ROW = 14;

    private static final int COVER = 0xFF3D2B1F;        // dark brown leather
    private static final int COVER_LIGHT = 0xFF5E4332;  // cover highlight
    private static final int PAPER = 0xFFF1E7D0;        // parchment
    private static final int PAPER_EDGE = 0xFFD9C9A6;
    private static final int INK = 0xFF3B2F25;          // weathered ink
    private static final int INK_DIM = 0xFF8A7860;      // faded ink — page numbers
    private static final int HEADING = 0xFF1F4A5C;
    private static final int LINK = 0xFF2F6F85;
    private static final int SLOT = 0xFFE2D4B4;
    private static final int SLOT_EDGE = 0xFFB5A07A;

    /**
     * Each screen instance calls Manual.load() in its constructor and keeps that result.
     */
    private final Manual manual;
    /** Left physical page of the current spread. */
    private int spread;

    /** Clickable areas of the current frame, rebuilt every render. */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /** Item under the cursor this frame, drawn as a tooltip once, over everything. */
    @Nullable
    private ItemStack hovered;

    public ManualScreen() {
        super(Component.translatable("item.criticality.operators_manual"));
        this.manual = Manual.load();
    }

    /** Opens straight onto {@code chapterId}. */
    public void openChapter(String chapterId) {
        // Clearing the low bit rounds down to the even left page. Chapters already begin on even
        // pages, and an unknown id gives 0, the contents spread.
        spread = manual.firstPage(chapterId) & ~1;
    }

    // ------------------------------------------------------------------ navigation & state

    /** The last spread's left page: the final page, or its even neighbour. */
    private int lastSpread() {
        // With 5 pages, 4 & ~1 = 4, so page 4 shows alone on the left. With 6 pages, 5 & ~1 = 4,
        // so pages 4 and 5 show. The max turns the -2 an empty list would give into 0.
        return Math.max(0, (manual.pages().size() - 1) & ~1);
    }

    /** Turns by a spread; {@code pages} is how far the left page moves. Clamps, playing the
     *  page-turn only when something actually changes. */
    private void turn(int pages) {
        // The callers pass only ±2 or -spread, and both bounds are even, so the clamped result
        // stays even; turn(-spread) lands exactly on 0.
        int target = Math.max(0, Math.min(lastSpread(), spread + pages));
        if (target != spread) {
            spread = target;
            playPageTurn();
        }
    }

    private void playPageTurn() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    /** A clickable area and what clicking it does. */
    private record Hotspot(int x, int y, int width, int height, Runnable action) {
        boolean contains(double mouseX, double mouseY) {
            // Half-open bounds, so two hotspots that share an edge never both match one point.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }

    // ------------------------------------------------------------------ render

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Both are filled again while this frame draws. Without clearing, hotspots from an earlier
        // spread would still answer clicks.
        hotspots.clear();
        hovered = null;

        int bookWidth = SPINE + 2 * (BORDER + PAGE_WIDTH);
        // Centres the book. On a 480 x 270 screen, left = (480 - 302) / 2 = 89 and top = (270 -
        // 196) / 2 = 37.
        int left = (this.width - bookWidth) / 2;
        int top = (this.height - PAGE_HEIGHT - 2 * BORDER) / 2;
        int leftPage = left + BORDER;
        int rightPage = leftPage + PAGE_WIDTH + SPINE;
        int pageTop = top + BORDER;

        drawBook(graphics, left, top, bookWidth, leftPage, rightPage, pageTop);

        List<Manual.Page> pages = manual.pages();
        // The second guard lets the final spread show a lone left page when the page count is odd.
        if (spread < pages.size()) drawPage(graphics, pages.get(spread), spread, leftPage, pageTop, mouseX, mouseY);
        if (spread + 1 < pages.size()) drawPage(graphics, pages.get(spread + 1), spread + 1, rightPage, pageTop, mouseX, mouseY);

        // The arrows sit in the band below drawPage's content limit, which ends 18 px above the
        // foot.
        int arrowY = pageTop + PAGE_HEIGHT - 14;
        if (spread > 0) {
            arrow(graphics, leftPage + 6, arrowY, "<", mouseX, mouseY, () -> turn(-2));
            // This link appears only away from the first spread, so its sound always goes with a
            // real page change.
            link(graphics, leftPage + 10, pageTop + 4, "Contents", mouseX, mouseY, () -> {
                spread = 0;
                playPageTurn();
            });
        }
        if (spread < lastSpread()) {
            arrow(graphics, rightPage + PAGE_WIDTH - 16, arrowY, ">", mouseX, mouseY, () -> turn(2));
        }

        // Drawn last so the tooltip sits above both pages.
        if (hovered != null) graphics.renderTooltip(this.font, hovered, mouseX, mouseY);
    }

    /** Cover, cover highlight, both page faces, shading towards the spine, and the spine gutter. */
    private void drawBook(GuiGraphics graphics, int left, int top, int bookWidth, int leftPage, int rightPage, int pageTop) {
        // Page height plus one border above and one below: 196 px.
        int bookHeight = PAGE_HEIGHT + 2 * BORDER;
        graphics.fill(left, top, left + bookWidth, top + bookHeight, COVER);
        graphics.fill(left + 1, top + 1, left + bookWidth - 1, top + 2, COVER_LIGHT);
        graphics.fill(left + 1, top + 1, left + 2, top + bookHeight - 1, COVER_LIGHT);

        for (int page : new int[]{leftPage, rightPage}) {
            // A 2 px strip just below each page face, laid over the cover's bottom border.
            graphics.fill(page, pageTop + PAGE_HEIGHT, page + PAGE_WIDTH, pageTop + PAGE_HEIGHT + 2, PAPER_EDGE);
            graphics.fill(page, pageTop, page + PAGE_WIDTH, pageTop + PAGE_HEIGHT, PAPER);
        }
        for (int i = 0; i < 8; i++) { // shadow darkening towards the spine
            // Alpha falls from 56 in the column touching the spine (i = 0) to 7 at i = 7, over the
            // ink colour, so each page darkens towards the gutter.
            int shade = ((8 - i) * 7 << 24) | 0x3B2F25;
            graphics.fill(leftPage + PAGE_WIDTH - 1 - i, pageTop, leftPage + PAGE_WIDTH - i, pageTop + PAGE_HEIGHT, shade);
            graphics.fill(rightPage + i, pageTop, rightPage + i + 1, pageTop + PAGE_HEIGHT, shade);
        }
        // Drawn after the pages so the gutter covers the inner shadow edges and the edge strips
        // across the full book height.
        graphics.fill(leftPage + PAGE_WIDTH, top, rightPage, top + bookHeight, COVER);
    }

    /** One page face: elements top-to-bottom, clipped cleanly at the foot, then the number. */
    private void drawPage(GuiGraphics graphics, Manual.Page page, int index, int x, int y, int mouseX, int mouseY) {
        int textX = x + INSET_X;
        int textWidth = PAGE_WIDTH - 2 * INSET_X;
        int bottom = y + PAGE_HEIGHT - 18; // room above the folio number
        int cursor = y + INSET_TOP;

        for (Manual.Element element : page.elements()) {
            int height = height(element, textWidth);
            // An element is drawn only if it fits completely above bottom. Each drawn element is
            // followed by a 4 px gap, and the first one that overflows ends the page.
            if (cursor + height <= bottom) {
                draw(graphics, element, textX, cursor, textWidth, mouseX, mouseY);
                cursor += height + 4;
                continue;
            }
            if (element instanceof Manual.Paragraph paragraph) { // a paragraph shows the lines that still fit
                // With 25 px left, 25 / 10 = 2 lines are drawn; less than 10 px draws none.
                drawLines(graphics, paragraph, textX, cursor, textWidth, (bottom - cursor) / LINE);
            }
            break; // elements past the foot are dropped
        }

        String number = String.valueOf(index + 1); // one continuous count across the book
        graphics.drawString(this.font, number, x + (PAGE_WIDTH - this.font.width(number)) / 2, y + PAGE_HEIGHT - 12, INK_DIM, false);
    }

    /**
     * drawPage uses these heights both to advance its cursor and to decide what fits, so they must
     * match what draw paints.
     */
    private int height(Manual.Element element, int width) {
        if (element instanceof Manual.Heading) return LINE + 3;
        // Splits with the same font and width as drawLines, so the count matches the lines
        // actually drawn.
        if (element instanceof Manual.Paragraph paragraph) return this.font.split(Component.literal(paragraph.text()), width).size() * LINE;
        if (element instanceof Manual.ItemRow row) {
            int perRow = Math.max(1, width / 18);
            // Ceiling division. At the 120 px text width perRow is 6, so 7 items take 2 rows (36
            // px) and an empty row takes 0.
            return ((row.items().size() + perRow - 1) / perRow) * 18;
        }
        if (element instanceof Manual.RecipeRef ref) {
            RecipeView view = ClientPlatform.recipe(ref.id());
            // A missing recipe reserves one text line for drawRecipe's notice. Otherwise each grid
            // row takes 18 px, plus 2, so a three-row recipe takes 56 px.
            return view == null ? LINE : Math.max(1, view.height()) * 18 + 2;
        }
        if (element instanceof Manual.ChapterLink) return LINE;
        return 18;
    }

    private void draw(GuiGraphics graphics, Manual.Element element, int x, int y, int width, int mouseX, int mouseY) {
        if (element instanceof Manual.Heading heading) {
            graphics.drawString(this.font, heading.text(), x, y, HEADING, false);
            // A one-pixel rule in the heading colour at low alpha. The 3 px that height() adds
            // beyond LINE leave room for it.
            graphics.fill(x, y + LINE, x + width, y + LINE + 1, 0x401F4A5C);
        } else if (element instanceof Manual.Paragraph paragraph) {
            drawLines(graphics, paragraph, x, y, width, Integer.MAX_VALUE);
        } else if (element instanceof Manual.ItemRow row) {
            int perRow = Math.max(1, width / 18);
            for (int i = 0; i < row.items().size(); i++) {
                // Fills 18 px cells left to right and wraps after perRow, the same count height()
                // uses.
                item(graphics, row.items().get(i), x + (i % perRow) * 18, y + (i / perRow) * 18, mouseX, mouseY);
            }
        } else if (element instanceof Manual.RecipeRef ref) {
            drawRecipe(graphics, ref, x, y, width, mouseX, mouseY);
        } else if (element instanceof Manual.ChapterLink chapterLink) {
            Manual.Chapter chapter = chapterLink.chapter();
            // The hover band reaches 2 px past the text area on both sides and matches the hotspot
            // added below.
            boolean over = mouseX >= x - 2 && mouseX < x + width + 2 && mouseY >= y && mouseY < y + LINK_ROW;
            if (over) graphics.fill(x - 2, y, x + width + 2, y + LINK_ROW, 0x202F6F85);

            // Icon at three-quarter scale.
            graphics.pose().pushPose();
            graphics.pose().translate(x, y + 1, 0);
            // Shrinks the 16 px item icon to 12 px, leaving the title to start 15 px in.
            graphics.pose().scale(0.75F, 0.75F, 1);
            graphics.renderItem(chapter.icon().isEmpty() ? Manual.placeholder() : chapter.icon(), 0, 0);
            graphics.pose().popPose();

            int room = width - 15;
            int titleWidth = this.font.width(chapter.title());
            // Titles wider than the 105 px left at the 120 px text width shrink, never below 0.6;
            // a 140 px title gets 105 / 140 = 0.75.
            float scale = titleWidth > room ? Math.max(0.6F, (float) room / titleWidth) : 1F;
            graphics.pose().pushPose();
            // At scale 0.75 the text moves down 1 px, at 0.6 by 1.6 px.
            graphics.pose().translate(x + 15, y + 3 + (1F - scale) * 4, 0); // centre if shrunk
            graphics.pose().scale(scale, scale, 1);
            graphics.drawString(this.font, chapter.title(), 0, 0, over ? LINK : INK, false);
            graphics.pose().popPose();

            hotspots.add(new Hotspot(x - 2, y, width + 4, LINK_ROW, () -> {
                // Reuses openChapter, so the target is the chapter's even first page.
                openChapter(chapter.id());
                playPageTurn();
            }));
        }
    }

    private void drawLines(GuiGraphics graphics, Manual.Paragraph paragraph, int x, int y, int width, int maxLines) {
        List<FormattedCharSequence> lines = this.font.split(Component.literal(paragraph.text()), width);
        // draw passes Integer.MAX_VALUE to print every line; drawPage passes the count that fits.
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            graphics.drawString(this.font, lines.get(i), x, y + i * LINE, INK, false);
        }
    }

    /**
     * Draws a recipe: the ingredient grid (each slot cycling through its options once a
     * second), an arrow, and the result slot.
     */
    private void drawRecipe(GuiGraphics graphics, Manual.RecipeRef ref, int x, int y, int width, int mouseX, int mouseY) {
        RecipeView view = ClientPlatform.recipe(ref.id());
        if (view == null) {
            graphics.drawString(this.font, "Recipe missing: " + ref.id().getPath(), x, y, INK_DIM, false);
            return;
        }

        // Centre narrower grids within the space of a three-column grid.
        int columns = Math.max(1, view.width());
        // Centres grids narrower than three columns inside 54 px: 2 columns shift 9 px, 1 column
        // shifts 18 px.
        int gridLeft = x + (3 - Math.min(3, columns)) * 9;
        // Wall-clock seconds, so all slots switch options together and the rate does not depend on
        // frame rate.
        long second = System.currentTimeMillis() / 1000;
        for (int i = 0; i < view.ingredients().size(); i++) {
            int slotX = gridLeft + (i % columns) * 18;
            int slotY = y + (i / columns) * 18;
            slot(graphics, slotX, slotY, 18);
            Ingredient choices = view.ingredients().get(i);
            ItemStack[] options = choices.getItems();
            // An ingredient with no items leaves its slot empty. One with 3 options shows options
            // 0, 1 and 2 in successive seconds.
            if (options.length > 0) item(graphics, options[(int) (second % options.length)], slotX + 1, slotY + 1, mouseX, mouseY);
        }

        // Vertical centre of the grid at 9 px per row, so a 3-row grid centres at y + 27; a
        // zero-height view is treated as one row.
        int middle = y + Math.max(1, view.height()) * 9;
        // The arrow always sits 8 px past a full three-column grid, whatever the grid's real
        // width.
        int arrowX = x + 3 * 18 + 8;
        if (view.cooking()) { // a small flame marks cooking recipes
            graphics.fill(arrowX + 3, middle - 8, arrowX + 9, middle - 6, 0xFFE8641A);
            graphics.fill(arrowX + 4, middle - 11, arrowX + 8, middle - 8, 0xFFFF9A2A);
        }
        graphics.fill(arrowX, middle - 1, arrowX + 12, middle + 1, INK_DIM);
        for (int i = 0; i < 4; i++) {
            // Arrowhead made of four columns narrowing from 8 px to 2 px tall.
            graphics.fill(arrowX + 12 + i, middle - 4 + i, arrowX + 13 + i, middle + 4 - i, INK_DIM);
        }

        // At the 120 px text width this is min(x + 98, x + 84) = x + 84. The first term keeps the
        // 22 px slot inside narrower widths.
        int resultX = Math.min(x + width - 22, arrowX + 22);
        slot(graphics, resultX, middle - 11, 22);
        // The 16 px icon sits 3 px in from each side of the 22 px slot.
        item(graphics, view.result(), resultX + 3, middle - 8, mouseX, mouseY);
        // Adds the result's overlays, such as its stack count, which renderItem does not draw.
        graphics.renderItemDecorations(this.font, view.result(), resultX + 3, middle - 8);
    }

    private void slot(GuiGraphics graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, SLOT_EDGE);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, SLOT);
    }

    private void item(GuiGraphics graphics, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        graphics.renderItem(stack, x, y);
        // When several items lie under the cursor, the last one drawn wins; render draws its
        // tooltip at the very end.
        if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) {
            this.hovered = stack;
        }
    }

    private void arrow(GuiGraphics graphics, int x, int y, String glyph, int mouseX, int mouseY, Runnable action) {
        // The 14 px square starting 3 px up and left of the glyph serves as highlight, hover test
        // and hotspot.
        boolean over = mouseX >= x - 3 && mouseX < x + 11 && mouseY >= y - 3 && mouseY < y + 11;
        graphics.fill(x - 3, y - 3, x + 11, y + 11, over ? 0x402F6F85 : 0x183B2F25);
        graphics.drawString(this.font, glyph, x + 1, y, over ? LINK : INK, false);
        hotspots.add(new Hotspot(x - 3, y - 3, 14, 14, action));
    }

    private void link(GuiGraphics graphics, int x, int y, String text, int mouseX, int mouseY, Runnable action) {
        int textWidth = this.font.width(text);
        // The hit area is 9 px tall from the text's top, as wide as the text.
        boolean over = mouseX >= x && mouseX < x + textWidth && mouseY >= y && mouseY < y + 9;
        graphics.drawString(this.font, text, x, y, over ? LINK : INK_DIM, false);
        hotspots.add(new Hotspot(x, y, textWidth, 9, action));
    }

    // ------------------------------------------------------------------ input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button checks hotspots; other buttons go straight to the superclass.
        if (button == 0) {
            for (Hotspot hotspot : List.copyOf(hotspots)) { // iterate a copy while actions run
                // The first hotspot in drawing order that contains the point takes the click and
                // consumes it.
                if (hotspot.contains(mouseX, mouseY)) {
                    hotspot.action().run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes. Each handled key consumes the press, and turn plays the sound only when
        // the spread really changes.
        switch (keyCode) {
            case 262, 267 -> turn(2);   // right / page down
            case 263, 266 -> turn(-2);  // left / page up
            case 268, 259 -> turn(-spread); // home / backspace
            default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
        }
        return true;
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double amount) {
        // A zero delta is reported as unhandled.
        if (amount == 0) return false;
        turn(amount > 0 ? -2 : 2); // up turns back
        return true;
    }
}
