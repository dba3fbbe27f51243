/*
 * Container screen for the blueprint projector that repaints a control column and a scrollable
 * material list each frame from the projector block entity behind the menu. Buttons are not
 * widgets: every render clears the hit list, and each button painted during that frame adds a Hit
 * rectangle in absolute screen coordinates carrying a command id and a value. A left click picks
 * the first Hit under the cursor and sends a MachineCommandPacket with the block position, so
 * changes happen on the server and appear once the block entity's values change. Tooltips and
 * wheel scrolling reuse the painting layout constants.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.projector.BlueprintProjectorBlockEntity;
import dev.criticality.content.projector.BlueprintProjectorMenu;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Projection;
import dev.criticality.network.MachineCommandPacket;
import dev.criticality.platform.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Pantalla del proyector de planos: controles a la izquierda y lista de
 * materiales a la derecha. Los botones envían comandos al servidor.
 */
public class BlueprintProjectorScreen
        extends MachineScreen<BlueprintProjectorMenu> {

    private static final int WIDTH = 276;
    private static final int HEIGHT = 196;

    /** Columna de controles a la izquierda y lista de materiales a la derecha. */
    private static final int LEFT_X = 8;
    private static final int LEFT_WIDTH = 124;
    private static final int LIST_X = 138;
    private static final int LIST_Y = 30;
    private static final int LIST_WIDTH = 130;
    /**
     * The list shows 8 rows of 18 px, a 144 px tall area below the progress bar.
     */
    private static final int ROW = 18;
    private static final int ROWS = 8;

    /**
     * Shared with tooltip hit-testing: the energy bar sits at BUILD_Y + 19 + 11 = 176, which is
     * ENERGY_Y.
     */
    private static final int BUILD_Y = 146;
    private static final int ENERGY_Y = 176;

    /**
     * BUTTON is the neutral colour; BUTTON_ON and BUTTON_OFF colour toggles by their current
     * state.
     */
    private static final int BUTTON = 0xFF5D676F;
    private static final int BUTTON_ON = 0xFF2E7C47;
    private static final int BUTTON_OFF = 0xFFA82A20;

    /** Zona clicable registrada mientras se pinta un botón. */
    private record Hit(int x, int y, int width, int height, int command, int value) {
        /**
         * The right and bottom edges are excluded, so a button at x = 10 with width 12 covers 10
         * to 21 and never overlaps a neighbour starting at 22.
         */
        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    /**
     * Index of the first visible material row; it may be pushed out of range by the wheel and is
     * clamped on the next paint.
     */
    private int scroll;
    /**
     * Cached because renderGauges receives no cursor position, yet every button drawn there needs
     * it for its highlight.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Filled in paint order, so where buttons overlap the one painted first wins the click.
     */
    private final List<Hit> hits = new ArrayList<>();

    public BlueprintProjectorScreen(BlueprintProjectorMenu menu,
                                    Inventory inventory, Component title) {
        super(menu, inventory, title, WIDTH, HEIGHT);
    }

    /**
     * Registra y pinta un botón que envía un comando al pulsarlo. Las
     * coordenadas son relativas a la pantalla.
     */
    private void button(GuiGraphics graphics, int x, int y, int w, int h, Component label,
                        int color, int command, int value, int mouseX, int mouseY) {
        // Offsets are turned into absolute coordinates here so the rectangle can be compared
        // directly with raw mouse coordinates in mouseClicked.
        var hit = new Hit(leftPos + x, topPos + y, w, h, command, value);
        hits.add(hit);
        Draw.button(graphics, font, hit.x(), hit.y(), w, h, label, color,
                hit.contains(mouseX, mouseY));
    }

    /**
     * Los botones se vuelven a registrar en cada frame, así que la lista
     * se vacía antes de pintar.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY,
                       float partialTick) {
        hits.clear();
        // Se guarda la posición del ratón para resaltar los botones al pintarlos
        this.mouseX = mouseX;
        // Both are stored before delegating so that buttons painted during this frame compare
        // against the current cursor and not the previous frame's.
        this.mouseY = mouseY;
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Callers pass absolute coordinates, since nothing is added to x and y here.
     */
    private void label(GuiGraphics graphics, String key, int x, int y) {
        graphics.drawString(font, Component.translatable(key), x, y, 0xFF9CA3A0, false);
    }

    @Override
    protected void renderGauges(GuiGraphics graphics, int leftPos, int topPos,
                                float partialTick) {
        BlueprintProjectorBlockEntity projector = menu.machine();
        Blueprint blueprint = projector.blueprint();

        // --- Columna de la izquierda: plano, dirección y desplazamientos ------
        int lx = LEFT_X;

        // Las flechas para cambiar de plano solo aparecen si se puede elegir
        // libremente y no hay un plano dibujado
        boolean changeable = projector.freeChoice() && !projector.hasDrawing();
        int nameY = 30;
        // With arrows shown, the name well loses 12 px plus a 2 px gap on each side: 124 - 28 = 96
        // px wide, starting at 22.
        int nameWidth = changeable ? LEFT_WIDTH - 28 : LEFT_WIDTH;
        int nameX = changeable ? lx + 14 : lx;

        label(graphics, "gui.criticality.projector.blueprint", leftPos + lx, topPos + 20);
        if (changeable) {
            // The value is the step sent with COMMAND_BLUEPRINT: -1 for the left arrow, 1 for the
            // right.
            button(graphics, lx, nameY, 12, 14, Component.literal("<"), BUTTON,
                    BlueprintProjectorBlockEntity.COMMAND_BLUEPRINT, -1, mouseX, mouseY);
            button(graphics, lx + LEFT_WIDTH - 12, nameY, 12, 14,
                    Component.literal(">"), BUTTON, BlueprintProjectorBlockEntity.COMMAND_BLUEPRINT, 1, mouseX, mouseY);
        }
        Draw.well(graphics, leftPos + nameX, topPos + nameY, nameWidth, 14);
        // Without a blueprint, a placeholder fills the name well and a hint takes the line where
        // the size would go.
        if (blueprint == null) {
            Draw.fitted(graphics, font,
                    Component.translatable("gui.criticality.projector.no_blueprint"),
                    leftPos + nameX + 3, topPos + nameY + 3, nameWidth - 6, 0xFFFFB234);
            Draw.fitted(graphics, font,
                    Component.translatable("gui.criticality.projector.insert_hint"),
                    leftPos + lx, topPos + nameY + 17, LEFT_WIDTH, 0xFF9CA3A0);
        } else {
            Draw.fitted(graphics, font, blueprint.name(), leftPos + nameX + 3,
                    topPos + nameY + 3, nameWidth - 6, 0xFF4FC8C0);
            graphics.drawString(font, Component.translatable(
                            "gui.criticality.projector.size", blueprint.width(),
                            blueprint.height(), blueprint.depth()),
                    leftPos + lx, topPos + nameY + 17, 0xFF9CA3A0, false);
        }

        // Dirección y desplazamientos
        int y = nameY + 28;
        // Only a step of 1 is ever sent; the direction's name is appended to a translation key to
        // describe where the blueprint runs.
        button(graphics, lx, y, 42, 14, Component.translatable(
                        "gui.criticality.projector.turn"), BUTTON, BlueprintProjectorBlockEntity.COMMAND_ROTATE,
                1, mouseX, mouseY);
        graphics.drawString(font, Component.translatable("gui.criticality.projector.runs",
                        Component.translatable(
                                "gui.criticality.projector.direction."
                                        + projector.direction().getName())),
                leftPos + lx + 46, topPos + y + 3, 0xFFE2E4DA, false);

        // The forward, right and up rows sit 16 px apart, each sending its own command with the
        // step chosen in offsetRow.
        y += 18;
        offsetRow(graphics, lx, y, "forward", projector.forward(), BlueprintProjectorBlockEntity.COMMAND_FORWARD);
        y += 16;
        offsetRow(graphics, lx, y, "right", projector.right(), BlueprintProjectorBlockEntity.COMMAND_RIGHT);
        y += 16;
        offsetRow(graphics, lx, y, "up", projector.up(), BlueprintProjectorBlockEntity.COMMAND_UP);

        // Capa (-1 = todas las capas)
        y += 18;
        button(graphics, lx, y, 12, 14, Component.literal("-"), BUTTON, BlueprintProjectorBlockEntity.COMMAND_LAYER, -1,
                mouseX, mouseY);
        // Sin plano el total de capas es 0
        Component layerText = projector.layer() == Projection.ALL_LAYERS
                ? Component.translatable("gui.criticality.projector.all_layers")
                : Component.translatable("gui.criticality.projector.layer",
                projector.layer() + 1, blueprint == null ? 0 : blueprint.height());
        // The layer is shown 1-based, so layer 0 of a 5-high blueprint reads as 1 of 5; ALL_LAYERS
        // switches to the all-layers text instead.
        Draw.well(graphics, leftPos + lx + 14, topPos + y, 62, 14);
        Draw.fitted(graphics, font, layerText, leftPos + lx + 17, topPos + y + 3, 56,
                0xFFE2E4DA);
        button(graphics, lx + 78, y, 12, 14, Component.literal("+"), BUTTON,
                BlueprintProjectorBlockEntity.COMMAND_LAYER, 1, mouseX, mouseY);
        // Sends value 0; only the label and colour depend on projector.visible().
        button(graphics, lx + 92, y, 32, 14,
                Component.translatable(projector.visible()
                        ? "gui.criticality.projector.shown"
                        : "gui.criticality.projector.hidden"),
                projector.visible() ? BUTTON_ON : BUTTON_OFF, BlueprintProjectorBlockEntity.COMMAND_VISIBLE, 0,
                mouseX, mouseY);

        // --- Construcción y estado --------------------------------------------
        y = BUILD_Y;
        button(graphics, lx, y, 60, 16, Component.translatable(projector.building()
                        ? "gui.criticality.projector.build_on" : "gui.criticality.projector.build_off"),
                projector.building() ? BUTTON_ON : BUTTON_OFF, BlueprintProjectorBlockEntity.COMMAND_BUILD, 0,
                mouseX, mouseY);
        // Creative viewers get build-now in the same rectangle that otherwise holds reset, so
        // exactly one of the two Hits exists per frame.
        if (projector.creativeViewer()) {
            button(graphics, lx + 62, y, 62, 16,
                    Component.translatable("gui.criticality.projector.build_now"),
                    0xFF5A2E6E, BlueprintProjectorBlockEntity.COMMAND_BUILD_NOW, 0, mouseX, mouseY);
        } else {
            button(graphics, lx + 62, y, 62, 16,
                    Component.translatable("gui.criticality.projector.reset"),
                    BUTTON, BlueprintProjectorBlockEntity.COMMAND_RESET, 0, mouseX, mouseY);
        }

        y += 19;
        BlueprintProjectorBlockEntity.BuildStatus status = projector.status();
        // Building and done show green, off shows grey, and every other status shows amber.
        int statusColor = switch (status) {
            case BUILDING, DONE -> 0xFF6BDB6E;
            case OFF -> 0xFF9CA3A0;
            default -> 0xFFFFB234;
        };
        // The key is built from the enum name, lower-cased with Locale.ROOT so the player's locale
        // cannot alter the letters of the key.
        Draw.fitted(graphics, font, Component.translatable("gui.criticality.projector.status."
                        + status.name().toLowerCase(Locale.ROOT)), leftPos + lx, topPos + y,
                LEFT_WIDTH, statusColor);
        y += 11;
        Draw.horizontalBar(graphics, leftPos + lx, topPos + y, LEFT_WIDTH, 6,
                projector.energy().fillRatio(), 0xFFE0503C);
        // Progreso de la construcción, encima de la lista de materiales
        int total = Math.max(1, projector.total());
        // total is at least 1 so a zero total draws an empty bar instead of dividing by zero; e.g.
        // 30 done of 120 fills a quarter.
        Draw.horizontalBar(graphics, leftPos + LIST_X, topPos + 20, LIST_WIDTH, 7,
                projector.done() / (double) total, 0xFF4FC8C0);

        materials(graphics, leftPos, topPos);
    }

    private void offsetRow(GuiGraphics graphics, int lx, int y, String axis, int value,
                           int command) {
        graphics.drawString(font, Component.translatable("gui.criticality.projector." + axis),
                leftPos + lx, topPos + y + 3, 0xFF9CA3A0, false);
        // Botones alineados al borde derecho de la columna
        int bx = lx + LEFT_WIDTH - 72;
        // bx = lx + 52 puts the five controls at 60 to 132, ending flush with the column's right
        // edge (lx + LEFT_WIDTH); the value is centred on the 13 px well at bx + 37.
        button(graphics, bx, y, 16, 13, Component.literal("-5"), BUTTON, command, -5, mouseX, mouseY);
        button(graphics, bx + 17, y, 12, 13, Component.literal("-"), BUTTON, command, -1, mouseX, mouseY);
        Draw.well(graphics, leftPos + bx + 30, topPos + y, 13, 13);
        String text = String.valueOf(value);
        graphics.drawString(font, text, leftPos + bx + 37 - font.width(text) / 2,
                topPos + y + 3, 0xFFE2E4DA, false);
        button(graphics, bx + 44, y, 12, 13, Component.literal("+"), BUTTON, command, 1, mouseX, mouseY);
        button(graphics, bx + 57, y, 15, 13, Component.literal("+5"), BUTTON, command, 5, mouseX, mouseY);
    }

    /** Lista desplazable de materiales: objeto, nombre, colocados/necesarios
     *  y, si faltan, existencias. Los recuentos se pintan a escala 0.75. */
    private void materials(GuiGraphics graphics, int leftPos, int topPos) {
        List<BlueprintProjectorBlockEntity.Material> list = menu.machine().materials();
        int x = leftPos + LIST_X;
        int y = topPos + LIST_Y;
        Draw.well(graphics, x, y, LIST_WIDTH, ROWS * ROW + 2);
        // Clamps scroll to 0..size-8; with fewer than 8 materials the upper bound is negative and
        // max makes it 0, and 12 materials allow scroll 0 to 4.
        scroll = Math.max(0, Math.min(scroll, list.size() - ROWS));
        for (int row = 0; row < ROWS && scroll + row < list.size(); row++) {
            BlueprintProjectorBlockEntity.Material material = list.get(scroll + row);
            int ry = y + 1 + row * ROW;
            // Odd rows get a faint light tint so adjacent rows are easy to tell apart.
            if (row % 2 == 1) {
                graphics.fill(x + 1, ry, x + LIST_WIDTH - 1, ry + ROW, 0x18FFFFFF);
            }
            ItemStack stack = new ItemStack(material.item());
            graphics.renderItem(stack, x + 2, ry + 1);
            int missing = material.missing();
            // The name turns green once nothing of that material is missing.
            Draw.fitted(graphics, font, stack.getHoverName(), x + 20, ry + 1, LIST_WIDTH - 24,
                    missing == 0 ? 0xFF6BDB6E : 0xFFE2E4DA);
            String counts = material.placed() + "/" + material.needed();
            graphics.pose().pushPose();
            graphics.pose().translate(x + 20, ry + 10, 0);
            // After scaling, the coordinates are in 0.75 units, so the stock text right-aligned at
            // 141 ends about 106 px past x + 20, inside the 130 px list.
            graphics.pose().scale(0.75f, 0.75f, 1f);
            graphics.drawString(font, counts, 0, 0, 0xFF9CA3A0, false);
            if (missing > 0) {
                String chest = Component.translatable("gui.criticality.projector.stock",
                        material.stocked()).getString();
                // The stock turns green when stored items cover what is missing, amber otherwise.
                graphics.drawString(font, chest, 141 - font.width(chest), 0,
                        material.stocked() >= missing ? 0xFF6BDB6E : 0xFFFFB234, false);
            }
            graphics.pose().popPose();
        }

        // Barra de desplazamiento
        if (list.size() > ROWS) {
            int track = ROWS * ROW;
            // The thumb is proportional with an 8 px minimum; with 20 materials it is 144*8/20 =
            // 57 px, and at scroll 12 its top is (144-57)*12/12 = 87, so it ends exactly at 144.
            int thumb = Math.max(8, track * ROWS / list.size());
            int thumbTop = (track - thumb) * scroll / Math.max(1, list.size() - ROWS);
            // Drawn in the 2 px just right of the list well.
            graphics.fill(x + LIST_WIDTH + 1, y + 1 + thumbTop,
                    x + LIST_WIDTH + 3, y + 1 + thumbTop + thumb, 0xFF9CA3A0);
        }

        BlueprintProjectorBlockEntity machine = menu.machine();
        // The summary line sits 6 px below the 144 px row area.
        graphics.drawString(font, Component.translatable("gui.criticality.projector.counts",
                        machine.done(), machine.total(), machine.wrong()),
                x, y + ROWS * ROW + 6, 0xFF9CA3A0, false);
    }

    /** Tooltips de la energía, el progreso, cada material y el botón de construir. */
    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        BlueprintProjectorBlockEntity machine = menu.machine();
        // Regions are checked in order with the same layout values used for painting, and the
        // first match decides the tooltip.
        if (over(LEFT_X, ENERGY_Y, LEFT_WIDTH, 6, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.projector.energy",
                    machine.energy().stored(), machine.energy().capacity(),
                    BlueprintProjectorBlockEntity.ENERGY_PER_BLOCK));
        }
        if (over(LIST_X, 20, LIST_WIDTH, 7, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.projector.progress",
                    machine.done(), machine.total(), machine.missing(), machine.wrong()));
        }
        List<BlueprintProjectorBlockEntity.Material> list = machine.materials();
        // Row rectangles mirror the painting loop, including the 1 px top offset, and use the
        // scroll value clamped during the last paint.
        for (int row = 0; row < ROWS && scroll + row < list.size(); row++) {
            if (over(LIST_X, LIST_Y + 1 + row * ROW, LIST_WIDTH, ROW, mouseX, mouseY)) {
                BlueprintProjectorBlockEntity.Material material = list.get(scroll + row);
                return List.of(new ItemStack(material.item()).getHoverName(),
                        Component.translatable("gui.criticality.projector.material",
                                material.placed(), material.needed(), material.missing(),
                                material.stocked()));
            }
        }
        // Only the build toggle has a hint; the button beside it has none.
        if (over(LEFT_X, BUILD_Y, 60, 16, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.projector.build_hint"));
        }
        return List.of();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawTitle(graphics, imageWidth - titleLabelX - 14);
        // x 202 is close to the centre of the list column, which spans 138 to 268.
        graphics.drawString(font, Component.translatable("gui.criticality.projector.materials"),
                202, titleLabelY, 0xFF9CA3A0, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled, and only the first matching Hit sends a command; the
        // click changes nothing locally.
        if (button == 0) {
            for (Hit hit : hits) {
                if (hit.contains(mouseX, mouseY)) {
                    Network.sendToServer(new MachineCommandPacket(
                            menu.machine().getBlockPos(), hit.command(), hit.value()));
                    click();
                    // Returning true consumes the click so the parent screen does not handle it as
                    // well.
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected boolean onScroll(double mouseX, double mouseY, double delta) {
        // Only the row area counts, not the summary line; signum makes any wheel step move one
        // row, upward for positive delta, and bounds are applied by the clamp in materials().
        if (over(LIST_X, LIST_Y, LIST_WIDTH, ROWS * ROW, (int) mouseX, (int) mouseY)) {
            scroll -= (int) Math.signum(delta);
            return true;
        }
        // Returning false leaves wheel events outside the list to the caller.
        return false;
    }
}
