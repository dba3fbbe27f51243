/*
 * Draws the chemical reactor panel: two input tanks, an output tank, an energy bar and a progress
 * arrow, with a line beneath naming the current recipe or status. gaugeTooltip and mouseClicked
 * test the same panel-relative rectangles that are used for drawing. Hovering a tank lists its
 * contents plus an emptying hint, and shift-clicking a tank sends that tank's own command to the
 * server.
 */
package dev.criticality.client.screen;

import dev.criticality.client.gui.Draw;
import dev.criticality.client.gui.MachineScreen;
import dev.criticality.content.fuel.ChemicalReactorBlockEntity;
import dev.criticality.content.fuel.ChemicalReactorMenu;
import dev.criticality.network.MachineCommandPacket;
import dev.criticality.platform.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The chemical reactor's window: tank A, tank B, the output tank, the energy bar and the recipe
 * progress, with the running recipe or the status written beneath.
 */
public class ChemicalReactorScreen extends MachineScreen<ChemicalReactorMenu> {

    /**
     * Offsets are relative to the panel corner. The three tanks are 16 wide, the energy bar is 10
     * wide, and all of them are HEIGHT tall.
     */
    private static final int TOP = 18, HEIGHT = 44;
    private static final int TANK_A_X = 8, TANK_B_X = 28, OUT_X = 134, ENERGY_X = 156;
    private static final int PROGRESS_X = 76, PROGRESS_Y = 40, PROGRESS_WIDTH = 28;

    public ChemicalReactorScreen(ChemicalReactorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 176, 176);
    }

    @Override
    protected void renderGauges(GuiGraphics gui, int left, int top, float partialTick) {
        ChemicalReactorBlockEntity reactor = menu.machine();

        // All three tank gauges are scaled against a fixed 8000.
        Draw.fluidGauge(gui, left + TANK_A_X, top + TOP, 16, HEIGHT, reactor.tankA().fluid(0), 8000);
        Draw.fluidGauge(gui, left + TANK_B_X, top + TOP, 16, HEIGHT, reactor.tankB().fluid(0), 8000);
        Draw.fluidGauge(gui, left + OUT_X, top + TOP, 16, HEIGHT, reactor.output().fluid(0), 8000);
        Draw.verticalBar(gui, left + ENERGY_X, top + TOP, 10, HEIGHT, reactor.energy().fillRatio(), 0xFFE0503C);

        Draw.arrow(gui, left + PROGRESS_X, top + PROGRESS_Y - 1, PROGRESS_WIDTH,
                reactor.progressFraction(), 0xFF4FC8C0);

        // Captions sit one pixel below the gauges, centred at + 8 on the 16-wide tanks and at + 5
        // on the 10-wide energy bar.
        Draw.caption(gui, font, Component.literal("A"), left + TANK_A_X + 8, top + TOP + HEIGHT + 1);
        Draw.caption(gui, font, Component.literal("B"), left + TANK_B_X + 8, top + TOP + HEIGHT + 1);
        Draw.caption(gui, font, Component.translatable("gui.criticality.chemical.output"),
                left + OUT_X + 8, top + TOP + HEIGHT + 1);
        Draw.caption(gui, font, Component.literal("FE"), left + ENERGY_X + 5, top + TOP + HEIGHT + 1);

        // The recipe's own name when one is set and the reactor isn't idle, otherwise the status —
        // fitted, so a long translation never reaches out of the panel.
        ChemicalReactorBlockEntity.Status status = reactor.status();
        // When the recipe name is used, the recipe id is appended to the recipe key, so each id
        // needs its own translation.
        Component line = status == ChemicalReactorBlockEntity.Status.IDLE || reactor.recipeId().isEmpty()
                ? Component.translatable("gui.criticality.chemical.status."
                        + status.name().toLowerCase(Locale.ROOT))
                : Component.translatable("gui.criticality.chemical.recipe." + reactor.recipeId());
        // Starting at x 8 with 160 pixels, the line ends at 168, inside the 176-wide panel. The
        // colour follows the status even while the recipe name is shown: running is green, idle is
        // grey, and any other status is amber.
        Draw.fitted(gui, font, line, left + TANK_A_X, top + TOP + HEIGHT + 9, 160, switch (status) {
            case RUNNING -> 0xFF6BDB6E;
            case IDLE -> 0xFF9CA3A0;
            default -> 0xFFFFB234;
        });
    }

    @Override
    protected List<Component> gaugeTooltip(int mouseX, int mouseY) {
        ChemicalReactorBlockEntity reactor = menu.machine();
        // The checks run in order and return on the first match; outside every area the tooltip is
        // empty.
        if (over(TANK_A_X, TOP, 16, HEIGHT, mouseX, mouseY)) {
            return withHint(CombustionBoilerScreen.tank(
                    Component.translatable("gui.criticality.chemical.tank_a"), reactor.tankA()));
        }
        if (over(TANK_B_X, TOP, 16, HEIGHT, mouseX, mouseY)) {
            return withHint(CombustionBoilerScreen.tank(
                    Component.translatable("gui.criticality.chemical.tank_b"), reactor.tankB()));
        }
        if (over(OUT_X, TOP, 16, HEIGHT, mouseX, mouseY)) {
            return withHint(CombustionBoilerScreen.tank(
                    Component.translatable("gui.criticality.chemical.output"), reactor.output()));
        }
        if (over(ENERGY_X, TOP, 10, HEIGHT, mouseX, mouseY)) {
            return List.of(Component.translatable("gui.criticality.energy"),
                    Component.literal(reactor.energy().stored() + " / " + reactor.energy().capacity() + " FE")
                            .withStyle(ChatFormatting.GRAY));
        }
        if (over(PROGRESS_X, PROGRESS_Y, PROGRESS_WIDTH, 7, mouseX, mouseY)) {
            // Rounded to a whole percent, so 0.675 shows as 68.
            return List.of(Component.translatable("gui.criticality.chemical.progress",
                    Math.round(reactor.progressFraction() * 100.0)));
        }
        return List.of();
    }

    /**
     * Copies the tank lines and appends the dark grey hint, leaving the list it was given as it
     * was.
     */
    private static List<Component> withHint(List<Component> lines) {
        ArrayList<Component> all = new ArrayList<>(lines);
        all.add(Component.translatable("gui.criticality.chemical.empty_hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        return all;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Shift-click on a tank sends that tank's command to the server.
        if (button == 0 && Screen.hasShiftDown()) {
            // The chosen value is the tank's command constant itself. -1 marks no tank, so the
            // check below relies on those constants being non-negative.
            int tank = over(TANK_A_X, TOP, 16, HEIGHT, (int) mouseX, (int) mouseY)
                    ? ChemicalReactorBlockEntity.COMMAND_EMPTY_A
                    : over(TANK_B_X, TOP, 16, HEIGHT, (int) mouseX, (int) mouseY)
                    ? ChemicalReactorBlockEntity.COMMAND_EMPTY_B
                    : over(OUT_X, TOP, 16, HEIGHT, (int) mouseX, (int) mouseY)
                    ? ChemicalReactorBlockEntity.COMMAND_EMPTY_OUT : -1;
            if (tank >= 0) {
                // The packet's value is always 0 here, because the command alone says which tank.
                Network.sendToServer(new MachineCommandPacket(
                        menu.machine().getBlockPos(), tank, 0));
                click();
                return true;
            }
        }
        // Other buttons, plain clicks and shift-clicks outside the tanks go to the superclass.
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
