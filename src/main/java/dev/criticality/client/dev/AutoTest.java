/*
 * Runs a scripted capture session of the game client, for development use only. When the property
 * is set, tick deletes and recreates a flat world, waits 40 ticks, then works through a fixed list
 * of delayed steps that build a test scene, move the player, open block menus and save
 * screenshots. The static initializer fills that list once. Each step's action runs on the client
 * thread, and onServer queues world changes onto the integrated server thread. Boolean run flags,
 * set by start steps, make tick re-supply those plants on every tick until a later step clears
 * them. Named marks store step indices so a property can skip the tour ahead, creativeTour splices
 * extra steps in at the current position, and the run ends by stopping the client.
 */
package dev.criticality.client.dev;

import com.mojang.blaze3d.platform.Window;

import dev.criticality.Criticality;
import dev.criticality.client.guide.ManualScreen;
import dev.criticality.command.CriticalityCommand;
import dev.criticality.content.cooling.CoolingTowerBlockEntity;
import dev.criticality.content.cooling.ModCooling;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.fuel.CascadeBlockEntity;
import dev.criticality.content.fuel.ChemicalReactorBlockEntity;
import dev.criticality.content.fuel.ModCascade;
import dev.criticality.content.fuel.ModFuelCycle;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.machine.MachineBlock;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.machine.calciner.CalcinerBlockEntity;
import dev.criticality.content.machine.cell.ElectrolyticCellBlockEntity;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.content.power.BetavoltaicBlockEntity;
import dev.criticality.content.power.GasTurbineBlockEntity;
import dev.criticality.content.power.GeothermalBlockEntity;
import dev.criticality.content.power.ModPower;
import dev.criticality.content.power.RtgBlockEntity;
import dev.criticality.content.power.SolarReceiverBlockEntity;
import dev.criticality.content.power.StirlingEngineBlockEntity;
import dev.criticality.content.projector.BlueprintProjectorBlockEntity;
import dev.criticality.content.projector.ModBlueprints;
import dev.criticality.content.projector.ModProjector;
import dev.criticality.content.reactor.AdvancedGasReactor;
import dev.criticality.content.reactor.BoilingWaterReactor;
import dev.criticality.content.reactor.CanduReactor;
import dev.criticality.content.reactor.GraphitePile;
import dev.criticality.content.reactor.HighTemperatureReactor;
import dev.criticality.content.reactor.LeadFastReactor;
import dev.criticality.content.reactor.LftrReactor;
import dev.criticality.content.reactor.MagnoxReactor;
import dev.criticality.content.reactor.Microreactor;
import dev.criticality.content.reactor.MoltenSaltReactor;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.reactor.RbmkReactor;
import dev.criticality.content.reactor.SodiumFastReactor;
import dev.criticality.content.reactor.TrigaReactor;
import dev.criticality.content.tool.ModTools;
import dev.criticality.content.tool.StructureProjectorItem;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.content.turbine.ModTurbine;
import dev.criticality.content.turbine.TurbineBlueprints;
import dev.criticality.content.turbine.TurbineControllerBlockEntity;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.Projection;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.multiblock.StructurePortBlockEntity;
import dev.criticality.platform.Caps;
import dev.criticality.platform.ItemData;
import dev.criticality.platform.Menus;
import dev.criticality.platform.client.ClientPlatform;
import dev.criticality.reactor.DirectCycleSink;
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.LeadPoolSink;
import dev.criticality.reactor.MoltenSaltSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.ModCreativeTabs;
import dev.criticality.registry.RegEntry;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Boots straight into a flat world, builds the test scene around the player, then walks a camera
 * through every menu and structure while taking screenshots. Development only: enabled by the
 * {@code criticality.autotest} system property.
 */
public final class AutoTest {
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case. It
     * is read once when the class loads. When it is false, tick returns at once, so the step list
     * below is built but never run.
     */
    public static final boolean ENABLED = Boolean.getBoolean("criticality.autotest");

    /**
     * Name of the save folder under the level source's base directory. deleteWorld removes that
     * folder before ClientPlatform.createFlatWorld is asked for a world of the same name, so each
     * run starts from a new world.
     */
    private static final String WORLD = "criticality_autotest";
    /**
     * The y level the player stands on and that every site anchor uses. buildScene and
     * buildTurbine lay their smooth-stone floors one block lower, at -61.
     */
    private static final int FLOOR = -60;

    /**
     * The boiler's position, (-3, -60, 3). buildScene puts the steam engine directly above it,
     * which is why the tour opens BOILER.above() for the engine_running shot.
     */
    private static final BlockPos BOILER = new BlockPos(-3, FLOOR, 3);
    /**
     * Lower north-west corner of the hand-built 5 by 6 by 5 turbine shell. buildTurbine places
     * every turbine block as an offset from here, so the shell spans x 20 to 24, y -60 to -55 and
     * z 0 to 4.
     */
    private static final BlockPos TURBINE = new BlockPos(20, FLOOR, 0);
    /** The turbine controller, whose menu the tour opens. */
    private static final BlockPos TURBINE_CONTROLLER = TURBINE.offset(4, 2, 2);
    private static final BlockPos PILE = new BlockPos(-24, FLOOR, -2);
    /**
     * Works out to (-18, -55, -1). startPile and the reactor_gui step look up the block entity
     * here, and startPile does nothing when it is not a reactor controller.
     */
    private static final BlockPos PILE_CONTROLLER = PILE.offset(6, 5, 1);
    private static final BlockPos TRIGA = new BlockPos(-40, FLOOR, -2);
    /**
     * Works out to (-34, -58, 0). startTriga silently skips the start when the block entity here
     * is not a reactor controller.
     */
    private static final BlockPos TRIGA_CONTROLLER = TRIGA.offset(6, 2, 2);
    private static final BlockPos PWR = new BlockPos(-66, FLOOR, -2);
    /**
     * Works out to (-59, -58, 1). startPwr, runPwrPlant and the pwr_gui step all read the
     * controller here, while the other reactor sites derive theirs from BLUEPRINT.controller().
     */
    private static final BlockPos PWR_CONTROLLER = PWR.offset(7, 2, 3);
    /**
     * Anchor of the large turbine blueprint, (-50, -60, 2). buildScene's two steel pipes sit at x
     * -51, z 5, one column west of this anchor.
     */
    private static final BlockPos PWR_TURBINE = PWR.offset(16, 0, 4);
    /**
     * Ten blocks south of the turbine anchor, at (-50, -60, 12). buildCoolingLoop puts the tower's
     * ports on this z and runs pipes across the gap from the turbine.
     */
    private static final BlockPos PWR_TOWER = PWR_TURBINE.offset(0, 0, 10);

    /** One site per reactor. */
    private static final BlockPos BWR = new BlockPos(-88, FLOOR, -2);
    /**
     * The sites step west along negative x at widening gaps: 28 blocks from CANDU to RBMK, but 220
     * from LFTR to SFR. All share FLOOR and most sit at z -5. Every start and run method finds its
     * hatches and ports as fixed offsets from these anchors.
     */
    private static final BlockPos CANDU = new BlockPos(-112, FLOOR, -4);
    private static final BlockPos RBMK = new BlockPos(-140, FLOOR, -5);
    private static final BlockPos MAGNOX = new BlockPos(-168, FLOOR, -5);
    private static final BlockPos AGR = new BlockPos(-198, FLOOR, -5);
    private static final BlockPos HTGR = new BlockPos(-226, FLOOR, -5);
    private static final BlockPos MICRO = new BlockPos(-272, FLOOR, -5);
    private static final BlockPos MSR = new BlockPos(-420, FLOOR, -5);
    private static final BlockPos LFTR = new BlockPos(-500, FLOOR, -5);
    private static final BlockPos SFR = new BlockPos(-720, FLOOR, -5);
    private static final BlockPos LFR = new BlockPos(-820, FLOOR, -5);

    /**
     * startChemistry places the calciner here with an empty tank one block above. CELL is two
     * blocks east, and its creative power supply is one block further east, at (9, -60, 3).
     */
    private static final BlockPos CALCINER = new BlockPos(6, FLOOR, 3);
    private static final BlockPos CELL = new BlockPos(8, FLOOR, 3);
    /**
     * The player lands here before the build commands run. commandPwrController works out where
     * the PWR controller ends up from the anchor two blocks south of this point.
     */
    private static final BlockPos COMMAND_SITE = new BlockPos(0, FLOOR, 60);
    /**
     * The rig sites from here on lie at z 100 and beyond, away from the main row of reactors. Each
     * rig method builds its blocks as offsets from its own site.
     */
    private static final BlockPos GOGGLES_SITE = new BlockPos(-40, FLOOR, 100);
    private static final BlockPos PARTS_SITE = new BlockPos(-40, FLOOR, 140);
    private static final BlockPos PROJECTOR_SITE = new BlockPos(40, FLOOR, 140);
    private static final BlockPos FUEL_SITE = new BlockPos(120, FLOOR, 140);
    /**
     * Origin of powerRig. The solar panels fill x 200 to 207 on z 140 and 141, the solar tower
     * stands at x 220, z 146, and the generator row runs along z 134.
     */
    private static final BlockPos POWER_SITE = new BlockPos(200, FLOOR, 140);

    /**
     * The x offsets of the power machines whose menus get a screenshot, in the row six blocks north
     * of the power site. Each row pairs with the name at the same index in {@link #POWER_SCREEN_NAMES}.
     */
    private static final int[][] POWER_SCREENS = {{0}, {7}, {11}, {14}, {20}};

    /**
     * Used unchanged as screenshot names, so the second entry saves as
     * criticality_stirling_gui.png. The static loop indexes this array with each index of
     * POWER_SCREENS, so it needs at least as many entries.
     */
    private static final String[] POWER_SCREEN_NAMES = {
        "geothermal_gui", "stirling_gui", "fuel_cell_gui", "gas_turbine_gui", "rtg_gui"
    };

    /** Set to a mark name to skip the tour ahead to it; the scene is still built first. */
    private static final String FROM = System.getProperty("criticality.autotest.from", "");

    /** The step each {@code mark(...)} stands at, so {@code -Dcriticality.autotest.from=name} can skip to it. */
    private static final Map<String, Integer> MARKS = new HashMap<>();

    /**
     * delay counts the ticks spent waiting on this step after the previous one ran. The action
     * receives the client instance and runs on the client thread inside tick.
     */
    private record Step(int delay, Consumer<Minecraft> action) {}

    /**
     * The script in running order. It stays mutable because then() inserts steps at runtime.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Index of the step tick is waiting on. tick advances it before running an action, and the
     * skip steps overwrite it to jump ahead.
     */
    private static int next;
    /**
     * Remaining ticks for the current step. A value of -1 means the step's delay has not been
     * loaded yet.
     */
    private static int countdown = -1;
    /**
     * Guards world creation so deleteWorld and createFlatWorld run at most once per launch, even
     * if the title screen shows again.
     */
    private static boolean worldRequested;
    /**
     * Makes the mute and frame-rate cap run once rather than on every tick.
     */
    private static boolean quieted;
    /**
     * Ticks since a level was last loaded. It is reset to 0 whenever the level is null, so the
     * 40-tick settle starts again on each world entry.
     */
    private static int ticksInWorld;
    /**
     * Set by a tour step and never cleared in this class, so from then on tick refills the small
     * turbine on every tick until the script ends.
     */
    private static boolean feedTurbine;
    /**
     * Each run flag below makes tick queue the matching plant method on the server every tick. The
     * start methods set these flags inside server tasks, and runPwr, runBwr, runCandu and runRbmk
     * are never set back to false here.
     */
    private static boolean runPwr;
    private static boolean runBwr;
    private static boolean runCandu;
    private static boolean runRbmk;
    private static boolean runMagnox;
    private static boolean runAgr;
    private static boolean runHtgr;

    /** Energy drawn from the microreactor's grid every tick while positive. */
    private static long microLoad;

    /**
     * runMsr through runLfr are cleared by steps right after each reactor's last screenshot.
     * runCell is cleared after the chemistry menus.
     */
    private static boolean runMsr;
    private static boolean runLftr;
    private static boolean runSfr;
    private static boolean runLfr;
    private static boolean runCell;

    /**
     * All state is static and the class is driven only through tick, so it has no instances.
     */
    private AutoTest() {
    }

    static {
        // With the 40-tick settle in tick, this first step runs on the 80th tick after the player
        // enters the world. The step is first looked at on tick 40, and its delay of 40 counts
        // down to 0 on tick 80.
        step(40, AutoTest::buildScene);
        // Sits between the build and the skip step, so it runs on every run, including one resumed
        // from a mark.
        step(5, minecraft -> ItemAudit.run(minecraft));
        // Skip ahead to the mark named by FROM, if any.
        step(100, minecraft -> {
            Integer from = MARKS.get(FROM);
            if (from != null) {
                Criticality.LOG.info("[autotest] starting the tour at {}", FROM);
                next = from;
            }
        });
        step(75, minecraft -> screenshot(minecraft, "scene"));
        // openMenu only queues a server task, so the 30-tick delay on the next step is what lets
        // the menu reach the client before the screenshot.
        step(5, minecraft -> openMenu(minecraft, BOILER));
        step(30, minecraft -> screenshot(minecraft, "boiler_heating"));
        // closeMenu acts on the client right away, unlike the server-side openMenu.
        step(5, AutoTest::closeMenu);

        // Moves to x 1.0, z 0.6, facing south and tilted down 28 degrees, in front of the three
        // tanks at z 3.
        step(5, minecraft -> teleport(minecraft, 1.0, FLOOR, 0.6, 0, 28));
        step(30, minecraft -> screenshot(minecraft, "tanks"));
        // The 500-tick delay is the gap between the boiler_heating and boiler_boiling shots. The
        // boiler was loaded with water and coal in buildScene.
        step(500, minecraft -> teleport(minecraft, 0.5, FLOOR, -3.5, 0, 15));
        step(20, minecraft -> screenshot(minecraft, "scene_running"));
        step(5, minecraft -> openMenu(minecraft, BOILER));
        step(30, minecraft -> screenshot(minecraft, "boiler_boiling"));
        step(5, AutoTest::closeMenu);
        // BOILER.above() is the steam engine that buildScene stacked on the boiler.
        step(5, minecraft -> openMenu(minecraft, BOILER.above()));
        step(30, minecraft -> screenshot(minecraft, "engine_running"));
        step(5, AutoTest::closeMenu);

        step(5, minecraft -> teleport(minecraft, 22.5, FLOOR, -6.5, 0, -12));
        step(40, minecraft -> screenshot(minecraft, "turbine_idle"));
        // From here tick calls feedTurbine every tick, and the turbine_running shot follows 300
        // ticks later.
        step(5, minecraft -> feedTurbine = true);
        step(300, minecraft -> screenshot(minecraft, "turbine_running"));
        step(5, minecraft -> teleport(minecraft, 22.5, FLOOR, -2.0, 0, 0));
        step(20, minecraft -> screenshot(minecraft, "turbine_rotor"));
        // Stands two and a half blocks east of the controller, facing west toward its east-facing
        // front.
        step(5, minecraft -> teleport(minecraft, 26.5, FLOOR, 2.5, 90, 10));
        step(5, minecraft -> openMenu(minecraft, TURBINE_CONTROLLER));
        step(30, minecraft -> screenshot(minecraft, "turbine_gui"));
        step(5, AutoTest::closeMenu);

        // showProjector also teleports the player, so no separate move step is needed before the
        // projector shot.
        step(5, AutoTest::showProjector);
        step(40, minecraft -> screenshot(minecraft, "projector"));

        step(5, minecraft -> teleport(minecraft, -18.5, FLOOR, -12.5, 0, -2));
        step(40, minecraft -> screenshot(minecraft, "pile"));
        // startPile only sends controller commands. The openMenu step that follows waits 200 ticks
        // before the pile's menu opens.
        step(5, AutoTest::startPile);
        step(5, minecraft -> teleport(minecraft, -18.5, FLOOR, -4.5, 0, 10));
        step(200, minecraft -> openMenu(minecraft, PILE_CONTROLLER));
        step(40, minecraft -> screenshot(minecraft, "reactor_gui"));
        step(5, AutoTest::closeMenu);

        // startTriga has no formed check and skips silently. The hover that follows puts the
        // player 8 blocks above the floor, looking straight down with pitch 90.
        step(5, AutoTest::startTriga);
        step(5, minecraft -> hover(minecraft, -35.5, -52, 2.5, 0, 90));
        step(40, minecraft -> screenshot(minecraft, "triga_glow"));
        // land clears flying before teleporting, so the player stays on the floor for the menu
        // shot.
        step(5, minecraft -> land(minecraft, -35.5, FLOOR, -4.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, TRIGA_CONTROLLER));
        step(40, minecraft -> screenshot(minecraft, "triga_gui"));
        step(5, AutoTest::closeMenu);

        // The pwr shot waits 200 ticks after the hover, while runPwr keeps the plant supplied on
        // every tick in between.
        step(5, AutoTest::startPwr);
        step(5, minecraft -> hover(minecraft, -72.5, -48, -13.5, -45, 28));
        step(200, minecraft -> screenshot(minecraft, "pwr"));
        step(5, minecraft -> land(minecraft, -57.5, FLOOR, -5.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, PWR_CONTROLLER));
        step(40, minecraft -> screenshot(minecraft, "pwr_gui"));
        step(5, AutoTest::closeMenu);

        step(5, minecraft -> hover(minecraft, -38.5, -52, 24.5, 135, 2));
        step(60, minecraft -> screenshot(minecraft, "cooling_tower"));
        step(5, minecraft -> land(minecraft, -46.5, FLOOR, 9.5, 0, -30));
        // Uses the same tower controller position that runPwrPlant tops up.
        step(5, minecraft -> openMenu(minecraft, PWR_TOWER.offset(ModCooling.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "cooling_tower_gui"));
        step(5, AutoTest::closeMenu);

        // The BWR, CANDU, RBMK, Magnox and AGR sections repeat one pattern: start, hover for an
        // overview taken 200 ticks later, then land and open the controller menu.
        step(5, AutoTest::startBwr);
        step(5, minecraft -> hover(minecraft, -70.5, -46, 20.5, 155, 18));
        step(200, minecraft -> screenshot(minecraft, "bwr"));
        step(5, minecraft -> land(minecraft, -80.5, FLOOR, -2.5, 0, 20));
        step(5, minecraft -> openMenu(minecraft, BWR.offset(BoilingWaterReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "bwr_gui"));
        step(5, AutoTest::closeMenu);

        step(5, AutoTest::startCandu);
        step(5, minecraft -> hover(minecraft, -89.5, -39, -15.5, 35, 25));
        step(200, minecraft -> screenshot(minecraft, "candu"));
        step(5, minecraft -> land(minecraft, -104.5, FLOOR + 4, -4.5, 0, 5));
        step(5, minecraft -> openMenu(minecraft, CANDU.offset(CanduReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "candu_gui"));
        step(5, AutoTest::closeMenu);

        step(5, AutoTest::startRbmk);
        step(5, minecraft -> hover(minecraft, -118.5, -40, -22.5, 34, 25));
        step(200, minecraft -> screenshot(minecraft, "rbmk"));
        step(5, minecraft -> land(minecraft, -131.5, FLOOR + 9, -3.5, 20, -8));
        step(60, minecraft -> screenshot(minecraft, "rbmk_charge_floor"));
        step(5, minecraft -> land(minecraft, -129.5, FLOOR + 1, -3.5, 0, 0));
        step(5, minecraft -> openMenu(minecraft, RBMK.offset(RbmkReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "rbmk_gui"));
        step(5, AutoTest::closeMenu);

        step(5, AutoTest::startMagnox);
        step(5, minecraft -> hover(minecraft, -177.5, -33, -19.5, -39, 28));
        step(200, minecraft -> screenshot(minecraft, "magnox"));
        step(5, minecraft -> land(minecraft, -158.5, FLOOR + 1, -7.5, 0, -38));
        step(60, minecraft -> screenshot(minecraft, "magnox_boilers"));
        step(5, minecraft -> land(minecraft, -158.5, FLOOR + 5, -3.5, 0, 0));
        step(5, minecraft -> openMenu(minecraft, MAGNOX.offset(MagnoxReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "magnox_gui"));
        step(5, AutoTest::closeMenu);

        step(5, AutoTest::startAgr);
        step(5, minecraft -> hover(minecraft, -206.5, -36, -21.5, -40, 26));
        step(200, minecraft -> screenshot(minecraft, "agr"));
        step(5, minecraft -> hover(minecraft, -208.5, -51, 4.5, -90, 6));
        step(60, minecraft -> screenshot(minecraft, "agr_boilers"));
        step(5, minecraft -> hover(minecraft, -193.5, -45, -1.5, 35, 10));
        step(60, minecraft -> screenshot(minecraft, "agr_charge_hall"));
        step(5, minecraft -> land(minecraft, -189.5, FLOOR + 5, 13.5, 180, 0));
        step(5, minecraft -> openMenu(minecraft, AGR.offset(AdvancedGasReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "agr_gui"));
        step(5, AutoTest::closeMenu);
        // Clearing the flag stops tick re-supplying the AGR. Nothing here stops the reactor
        // itself.
        step(5, minecraft -> runAgr = false);

        step(5, AutoTest::startHtgr);
        // htgrToPower runs 40 ticks after startHtgr loaded the pebble hopper, and it is the step
        // that calls startAt.
        step(40, AutoTest::htgrToPower);
        step(5, minecraft -> hover(minecraft, HTGR.getX() + 36.5, FLOOR + 27, HTGR.getZ() - 21.5, 40, 21));
        step(200, minecraft -> screenshot(minecraft, "htgr"));
        step(5, minecraft -> land(minecraft, HTGR.getX() + 7.5, FLOOR + 21, HTGR.getZ() + 11.5, 180, 30));
        step(60, minecraft -> screenshot(minecraft, "htgr_head_house"));
        step(5, minecraft -> land(minecraft, HTGR.getX() + 7.5, FLOOR + 1, HTGR.getZ() + 2.5, 0, 0));
        step(5, minecraft -> openMenu(minecraft, HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "htgr_gui"));
        step(5, AutoTest::closeMenu);
        // After the three controller commands in walkAwayFromHtgr, runHtgr stays true through the
        // 1200-tick wait before the htgr_stacks shot.
        step(5, AutoTest::walkAwayFromHtgr);
        step(5, minecraft -> hover(minecraft, HTGR.getX() + 30.5, FLOOR + 16, HTGR.getZ() - 15.5, 43, -14));
        step(1200, minecraft -> screenshot(minecraft, "htgr_stacks"));
        step(5, minecraft -> land(minecraft, HTGR.getX() + 7.5, FLOOR + 1, HTGR.getZ() + 2.5, 0, 0));
        step(5, minecraft -> openMenu(minecraft, HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "htgr_gui_walked_away"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runHtgr = false);

        // startMicro sets microLoad to Long.MAX_VALUE, so from the next tick on, runMicroGrid
        // draws from the grid every tick.
        step(5, AutoTest::startMicro);
        step(5, minecraft -> hover(minecraft, MICRO.getX() + 17.5, FLOOR + 10, MICRO.getZ() - 8.5, 27, 19));
        step(200, minecraft -> screenshot(minecraft, "microreactor"));
        step(5, minecraft -> hover(minecraft, MICRO.getX() + 20.5, FLOOR + 10, MICRO.getZ() + 4.5, 45, 32));
        step(60, minecraft -> screenshot(minecraft, "microreactor_cooler"));
        step(5, minecraft -> land(minecraft, MICRO.getX() + 9.5, FLOOR + 2, MICRO.getZ() + 4.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, MICRO.offset(Microreactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "microreactor_gui"));
        step(5, AutoTest::closeMenu);
        // The draw is lowered to 1000 per tick, and the part-load menu opens 1500 ticks later.
        step(5, minecraft -> microLoad = 1000);
        step(1500, minecraft -> openMenu(minecraft, MICRO.offset(Microreactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "microreactor_gui_part_load"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> microLoad = 0);

        step(5, AutoTest::startMsr);
        step(5, minecraft -> hover(minecraft, MSR.getX() - 23.5, FLOOR + 17, MSR.getZ() + 19.5, -105, 8));
        step(200, minecraft -> screenshot(minecraft, "msr"));
        step(5, minecraft -> hover(minecraft, MSR.getX() + 9.5, FLOOR + 11, MSR.getZ() + 7.5, -45, 28));
        step(40, minecraft -> screenshot(minecraft, "msr_cell"));
        step(5, minecraft -> land(minecraft, MSR.getX() + 13.5, FLOOR + 1, MSR.getZ() + 6.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, MSR.offset(MoltenSaltReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "msr_gui"));
        step(5, AutoTest::closeMenu);
        // Sends the MSR controller command with code 11 and zero arguments, then waits 1100 ticks
        // before the msr_gui_drained shot.
        step(5, minecraft -> onServer(minecraft, player -> {
            BlockEntity entity = player.serverLevel().getBlockEntity(
                    MSR.offset(MoltenSaltReactor.BLUEPRINT.controller()));
            if (entity instanceof ReactorControllerBlockEntity msr) {
                msr.command(11, 0, 0.0);
            }
        }));
        step(1100, minecraft -> openMenu(minecraft, MSR.offset(MoltenSaltReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "msr_gui_drained"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runMsr = false);

        // Each of the LFTR, SFR and LFR sections hovers first and starts the reactor 100 ticks
        // later. After 200 more ticks it repeats the same hover, so the player is back at that
        // spot for the screenshot taken 20 ticks after.
        mark("lftr");
        step(5, minecraft -> hover(minecraft, LFTR.getX() + 42.5, FLOOR + 19, LFTR.getZ() + 37.5, 135, 8));
        step(100, AutoTest::startLftr);
        step(200, minecraft -> hover(minecraft, LFTR.getX() + 42.5, FLOOR + 19, LFTR.getZ() + 37.5, 135, 8));
        step(20, minecraft -> screenshot(minecraft, "lftr"));
        step(5, minecraft -> hover(minecraft, LFTR.getX() + 40.5, FLOOR + 20, LFTR.getZ() - 13.5, 37, 15));
        step(40, minecraft -> screenshot(minecraft, "lftr_hall"));
        step(5, minecraft -> hover(minecraft, LFTR.getX() + 4.5, FLOOR + 11, LFTR.getZ() + 6.5, -34, 30));
        step(40, minecraft -> screenshot(minecraft, "lftr_cell"));
        step(5, minecraft -> land(minecraft, LFTR.getX() + 8.5, FLOOR + 1, LFTR.getZ() + 3.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, LFTR.offset(LftrReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "lftr_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runLftr = false);

        mark("sfr");
        step(5, minecraft -> hover(minecraft, SFR.getX() + 30.5, FLOOR + 16, SFR.getZ() + 48.5, 160, 12));
        step(100, AutoTest::startSfr);
        step(200, minecraft -> hover(minecraft, SFR.getX() + 30.5, FLOOR + 16, SFR.getZ() + 48.5, 160, 12));
        step(20, minecraft -> screenshot(minecraft, "sfr"));
        step(5, minecraft -> hover(minecraft, SFR.getX() - 14.5, FLOOR + 22, SFR.getZ() - 16.5, -40, 22));
        step(40, minecraft -> screenshot(minecraft, "sfr_sphere"));
        step(5, minecraft -> hover(minecraft, SFR.getX() + 5.5, FLOOR + 13, SFR.getZ() + 5.5, -45, 25));
        step(40, minecraft -> screenshot(minecraft, "sfr_dome"));
        step(5, minecraft -> land(minecraft, SFR.getX() + 12.5, FLOOR + 1, SFR.getZ() + 6.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, SFR.offset(SodiumFastReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "sfr_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runSfr = false);

        mark("lfr");
        step(5, minecraft -> hover(minecraft, LFR.getX() + 52.5, FLOOR + 18, LFR.getZ() + 46.5, 135, 12));
        step(100, AutoTest::startLfr);
        step(200, minecraft -> hover(minecraft, LFR.getX() + 52.5, FLOOR + 18, LFR.getZ() + 46.5, 135, 12));
        step(20, minecraft -> screenshot(minecraft, "lfr"));
        step(5, minecraft -> hover(minecraft, LFR.getX() + 40.5, FLOOR + 4, LFR.getZ() + 33.5, 140, -12));
        step(40, minecraft -> screenshot(minecraft, "lfr_crane"));
        step(5, minecraft -> hover(minecraft, LFR.getX() + 3.5, FLOOR + 13, LFR.getZ() + 5.5, -45, 32));
        step(40, minecraft -> screenshot(minecraft, "lfr_hall"));
        step(5, minecraft -> land(minecraft, LFR.getX() + 10.5, FLOOR + 1, LFR.getZ() + 6.5, 0, 10));
        step(5, minecraft -> openMenu(minecraft, LFR.offset(LeadFastReactor.BLUEPRINT.controller())));
        step(40, minecraft -> screenshot(minecraft, "lfr_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runLfr = false);

        // The chemistry section has its own mark so a run can resume here. The manual-skip step
        // further on then jumps such a run to the manual.
        mark("release");
        step(5, AutoTest::startChemistry);
        step(5, minecraft -> land(minecraft, 7.5, FLOOR, -0.5, 0, 22));
        step(200, minecraft -> screenshot(minecraft, "chemistry"));
        step(5, minecraft -> openMenu(minecraft, CALCINER));
        step(30, minecraft -> screenshot(minecraft, "calciner_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> openMenu(minecraft, CELL));
        step(30, minecraft -> screenshot(minecraft, "cell_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> runCell = false);

        step(5, minecraft -> land(minecraft, COMMAND_SITE.getX() + 0.5, FLOOR, COMMAND_SITE.getZ() + 0.5, 0, 0));
        // The GUI is shown again from here, and the build commands run as the player through
        // command().
        step(60, minecraft -> {
            minecraft.options.hideGui = false;
            command(minecraft, "criticality build pwr");
        });
        // Builds the RBMK at an explicit position and facing rather than relative to the player.
        step(5, minecraft -> command(minecraft, "criticality build rbmk 40 -60 62 east"));
        // Server tasks run in the order they were queued, so both build commands have run before
        // this menu lookup. commandPwrController recomputes where the PWR landed.
        step(10, minecraft -> openMenu(minecraft, commandPwrController()));
        step(40, minecraft -> screenshot(minecraft, "command_pwr_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> hover(minecraft, 22.5, FLOOR + 24, 18.5, 0, 25));
        step(40, minecraft -> screenshot(minecraft, "command_built"));

        step(5, minecraft -> minecraft.options.hideGui = true);
        // A run resumed from a mark skips the rest of the tour up to the manual.
        step(5, minecraft -> {
            Integer manual = MARKS.get("manual");
            if (!FROM.isEmpty() && manual != null) {
                next = manual;
            }
        });
        // Yaw 180 faces north, back toward the Magnox anchor at z -5, which is about 94 blocks
        // away. The player hovers 28 blocks above the floor.
        step(5, minecraft -> hover(minecraft, -158.5, FLOOR + 28, 88.5, 180, 0));
        // detonateMagnox clears runMagnox first. The next three screenshots come 64, then 21, then
        // 125 ticks apart.
        step(10, AutoTest::detonateMagnox);
        step(64, minecraft -> screenshot(minecraft, "meltdown_flash"));
        step(21, minecraft -> screenshot(minecraft, "meltdown"));
        step(125, minecraft -> screenshot(minecraft, "meltdown_cloud"));
        step(5, minecraft -> hover(minecraft, -158.5, FLOOR + 16, -34.5, 0, 22));
        step(60, minecraft -> screenshot(minecraft, "meltdown_crater"));

        // creativeTour splices its page and tooltip steps directly after itself, so holdItems and
        // the hotbar shots run only once the creative screen has been closed.
        step(5, AutoTest::creativeTour);
        step(5, AutoTest::holdItems);
        step(40, minecraft -> screenshot(minecraft, "hotbar"));
        // Slot 7 holds the eight turbine blades that holdItems put there.
        step(5, minecraft -> selectHotbarSlot(minecraft, 7));
        step(30, minecraft -> screenshot(minecraft, "held_block"));

        mark("goggles");
        step(5, minecraft -> land(minecraft, GOGGLES_SITE.getX() + 0.5, FLOOR, GOGGLES_SITE.getZ() + 0.5, 0, 0));
        // Clears chat and shows the GUI again before building the graphite pile. gogglesPileFront
        // assumes the pile is anchored two blocks south of this site.
        step(60, minecraft -> {
            minecraft.options.hideGui = false;
            minecraft.gui.getChat().clearMessages(false);
            command(minecraft, "criticality build graphite_pile");
        });
        step(5, AutoTest::gogglesRig);
        step(5, minecraft -> teleport(
                minecraft, GOGGLES_SITE.getX() - 6.5, FLOOR, GOGGLES_SITE.getZ() + 0.5, 90, 0));
        // lookAt aims at the pipe that gogglesRig placed above the intake at
        // GOGGLES_SITE.offset(-9, 0, 0). The next lookAt aims at the tank above it.
        step(40, minecraft -> lookAt(minecraft, GOGGLES_SITE.offset(-9, 1, 0)));
        step(30, minecraft -> screenshot(minecraft, "goggles_pipe"));
        step(5, minecraft -> lookAt(minecraft, GOGGLES_SITE.offset(-9, 2, 0)));
        step(30, minecraft -> screenshot(minecraft, "goggles_tank"));
        step(5, minecraft -> {
            BlockPos front = gogglesPileFront();
            // Lands just north-west of the controller block, 4.2 blocks above the floor. The
            // following lookAt turns the player toward the controller's centre.
            land(minecraft, front.getX() - 0.5, FLOOR + 4.2, front.getZ() - 0.7, 0, 0);
        });
        step(5, minecraft -> lookAt(minecraft, gogglesPileFront()));
        step(30, minecraft -> screenshot(minecraft, "goggles_reactor"));
        step(5, minecraft -> {
            minecraft.gui.getChat().clearMessages(false);
            // The third-person front view shows the player with the goggles that gogglesRig put in
            // the head slot. The camera goes back to first person right after the goggles_worn
            // shot.
            minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            teleport(minecraft, GOGGLES_SITE.getX() + 0.5, FLOOR, GOGGLES_SITE.getZ() + 0.5, 180, 10);
        });
        step(30, minecraft -> screenshot(minecraft, "goggles_worn"));
        step(5, minecraft -> {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
            minecraft.options.hideGui = true;
        });

        // From the parts mark onward, each section opens with its own rig method, so a run resumed
        // at one of these marks builds what that section needs.
        mark("parts");
        step(5, AutoTest::partsRig);
        step(5, minecraft -> teleport(
                minecraft, PARTS_SITE.getX() + 0.5, FLOOR, PARTS_SITE.getZ() - 3.5, 0, 25));
        step(40, minecraft -> screenshot(minecraft, "parts_triga"));
        step(5, minecraft -> minecraft.options.hideGui = true);

        mark("projector");
        step(5, AutoTest::projectorRig);
        step(5, minecraft -> hover(
                minecraft, PROJECTOR_SITE.getX() + 0.5, FLOOR + 5, PROJECTOR_SITE.getZ() - 6.5, 0, 28));
        // Aims three blocks west, two up and three south of the projector block.
        step(10, minecraft -> lookAt(minecraft, PROJECTOR_SITE.offset(-3, 2, 3)));
        step(40, minecraft -> screenshot(minecraft, "projector_hologram"));
        step(5, minecraft -> land(
                minecraft, PROJECTOR_SITE.getX() + 0.5, FLOOR, PROJECTOR_SITE.getZ() - 2.5, 0, 30));
        // openMenu opens the projector's menu only if its block entity is a MachineBlockEntity.
        // Otherwise the projector_gui shot shows just the world.
        step(10, minecraft -> openMenu(minecraft, PROJECTOR_SITE));
        step(40, minecraft -> screenshot(minecraft, "projector_gui"));
        step(5, AutoTest::closeMenu);

        // handProjectorRig puts the projector in the off-hand and builds 30 blocks east of the
        // projector site, where the hover that follows looks.
        step(5, AutoTest::handProjectorRig);
        step(5, minecraft -> hover(
                minecraft, PROJECTOR_SITE.getX() + 30.5, FLOOR + 4, PROJECTOR_SITE.getZ() - 4.5, 0, 30));
        step(40, minecraft -> screenshot(minecraft, "projector_hand"));
        step(5, minecraft -> minecraft.options.hideGui = true);

        mark("fuelcycle");
        // cascade_hall is taken 380 ticks after the hover, with the cascade started by fuelRig.
        step(5, AutoTest::fuelRig);
        step(5, minecraft -> hover(minecraft, FUEL_SITE.getX() + 0.5, FLOOR + 6, FUEL_SITE.getZ() - 9.5, 0, 22));
        step(380, minecraft -> screenshot(minecraft, "cascade_hall"));
        step(5, minecraft -> hover(minecraft, FUEL_SITE.getX() + 14.5, FLOOR + 3, FUEL_SITE.getZ() + 7.5, 90, 10));
        step(40, minecraft -> screenshot(minecraft, "cascade_inside"));
        step(5, minecraft -> land(minecraft, FUEL_SITE.getX() + 0.5, FLOOR, FUEL_SITE.getZ() - 2.5, 0, 10));
        // lookAt and openMenu both use fuelController(), the same position that fuelRig formed and
        // fed.
        step(5, minecraft -> lookAt(minecraft, fuelController()));
        step(10, minecraft -> openMenu(minecraft, fuelController()));
        step(40, minecraft -> screenshot(minecraft, "cascade_gui"));
        step(5, AutoTest::closeMenu);

        step(5, minecraft -> land(
                minecraft, FUEL_SITE.getX() - 10.5, FLOOR + 1, FUEL_SITE.getZ() - 3.5, 0, 30));
        // FUEL_SITE.offset(-10, 1, 0) is the chemical reactor that fuelRig placed on concrete.
        step(10, minecraft -> openMenu(minecraft, FUEL_SITE.offset(-10, 1, 0)));
        step(40, minecraft -> screenshot(minecraft, "chemical_gui"));
        step(5, AutoTest::closeMenu);
        step(5, minecraft -> hover(
                minecraft, FUEL_SITE.getX() - 10.5, FLOOR + 3, FUEL_SITE.getZ() - 3.5, 0, 35));
        step(30, minecraft -> screenshot(minecraft, "chemical_reactor"));

        mark("power");
        // The power section hides the GUI and builds the site. It then shows the solar field, the
        // tower and the machine row before the per-machine menus.
        step(5, minecraft -> minecraft.options.hideGui = true);
        step(5, AutoTest::powerRig);
        step(5, minecraft -> hover(minecraft, POWER_SITE.getX() + 9.5, FLOOR + 5, POWER_SITE.getZ() - 9.5, 20, 25));
        step(200, minecraft -> screenshot(minecraft, "power_solar"));
        step(5, minecraft -> hover(minecraft, POWER_SITE.getX() + 20.5, FLOOR + 8, POWER_SITE.getZ() - 6.5, 0, 20));
        step(40, minecraft -> screenshot(minecraft, "power_tower"));
        step(5, minecraft -> hover(minecraft, POWER_SITE.getX() + 9.5, FLOOR + 3, POWER_SITE.getZ() - 12.5, 0, 20));
        step(40, minecraft -> screenshot(minecraft, "power_machines"));

        // machine and name are new locals on each pass, so each lambda keeps its own machine and
        // name rather than reading the loop index.
        for (int i = 0; i < POWER_SCREENS.length; i++) {
            BlockPos machine = POWER_SITE.offset(POWER_SCREENS[i][0], 0, -6);
            String name = POWER_SCREEN_NAMES[i];
            step(5, minecraft -> land(minecraft, machine.getX() + 0.5, FLOOR, machine.getZ() - 2.5, 0, 30));
            step(10, minecraft -> openMenu(minecraft, machine));
            step(30, minecraft -> screenshot(minecraft, name));
            step(5, AutoTest::closeMenu);
        }

        step(5, minecraft -> land(minecraft, POWER_SITE.getX() + 20.5, FLOOR, POWER_SITE.getZ() + 3.5, 180, -40));
        // POWER_SITE.offset(20, 6, 6) is the solar receiver on top of powerRig's concrete column.
        // openMenu does not check where the player looks or stands.
        step(10, minecraft -> openMenu(minecraft, POWER_SITE.offset(20, 6, 6)));
        step(30, minecraft -> screenshot(minecraft, "receiver_gui"));
        step(5, AutoTest::closeMenu);

        step(5, minecraft -> land(minecraft, POWER_SITE.getX() + 10.5, FLOOR, POWER_SITE.getZ() - 8.5, 0, 30));
        // POWER_SITE.offset(10, 0, -6) is the electrolytic cell in the power row, the one powerRig
        // fills with water.
        step(10, minecraft -> openMenu(minecraft, POWER_SITE.offset(10, 0, -6)));
        step(30, minecraft -> screenshot(minecraft, "cell_gui"));
        step(5, AutoTest::closeMenu);

        // The manual section only needs the client, so it works even when FROM skips everything
        // before it.
        mark("manual");
        step(5, minecraft -> minecraft.options.hideGui = true);
        // Each chapter step checks that the screen is still a ManualScreen. If it has been closed,
        // the chapter change is skipped but the screenshot is still taken.
        step(5, minecraft -> minecraft.setScreen(new ManualScreen()));
        step(20, minecraft -> screenshot(minecraft, "manual_contents"));
        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("goggles");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_goggles"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("control_panel");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_control_panel"));

        // Four chapters share one loop. chapter is the loop variable, so each pair of lambdas
        // captures its own chapter id, which is saved as manual_ followed by that id.
        for (String chapter : new String[]{"projectors", "fuel_cycle", "enrichment", "reprocessing"}) {
            step(5, minecraft -> {
                if (minecraft.screen instanceof ManualScreen manual) {
                    manual.openChapter(chapter);
                }
            });
            step(20, minecraft -> screenshot(minecraft, "manual_" + chapter));
        }

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("turbine");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_turbine"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("pwr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_pwr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("candu");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_candu"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("rbmk");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_rbmk"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("magnox");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_magnox"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("htgr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_htgr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("microreactor");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_microreactor"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("msr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_msr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("lftr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_lftr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("sfr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_sfr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("lfr");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_lfr"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("meltdowns");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_meltdowns"));

        step(5, minecraft -> {
            if (minecraft.screen instanceof ManualScreen manual) {
                manual.openChapter("coolants");
            }
        });
        step(20, minecraft -> screenshot(minecraft, "manual_coolants"));

        // Closes the manual, and Minecraft::stop ends the client 10 ticks later.
        step(5, minecraft -> minecraft.setScreen(null));
        step(10, Minecraft::stop);
    }

    /**
     * Does all the work of the run. Each call readies the client and world, supplies the running
     * plants, then counts down and runs at most one step.
     */
    public static void tick() {
        if (!ENABLED) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Set on every call so the integrated server keeps running while the game window is not
        // focused.
        minecraft.options.pauseOnLostFocus = false;

        if (!quieted) {
            quieted = true;
            // Mute the game and cap the frame rate for the capture run.
            minecraft.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0);
            minecraft.options.framerateLimit().set(30);
        }

        // Until a level exists, the method only handles the menus. ticksInWorld is reset so the
        // settle delay restarts each time a world loads.
        if (minecraft.level == null) {
            ticksInWorld = 0;
            // Matched by the screen class's simple name containing the word, so any screen whose
            // class name contains it is replaced by the title screen.
            if (minecraft.screen != null && minecraft.screen.getClass().getSimpleName().contains("Onboarding")) {
                // Skip the onboarding screen.
                minecraft.setScreen(new TitleScreen());
            } else if (!worldRequested && minecraft.screen instanceof TitleScreen) {
                // Set first, so the request is made once even if the title screen is still open on
                // later ticks.
                worldRequested = true;
                // Keep the tutorial out of the screenshots.
                minecraft.options.tutorialStep = TutorialSteps.NONE;
                // Start from a fresh world every run.
                deleteWorld(minecraft);
                Criticality.LOG.info("[autotest] creating world {}", WORLD);
                ClientPlatform.createFlatWorld(WORLD);
            }
            return;
        }
        // After the last step has run, next equals the list size, so from then on tick stops
        // early, plant supply included.
        if (minecraft.player == null || minecraft.getSingleplayerServer() == null || next >= STEPS.size()) {
            return;
        }
        // The supply calls sit before the settle check and the countdown, so they run on every
        // tick the world is loaded, including during step delays.
        if (feedTurbine) {
            onServer(minecraft, player -> feedTurbine(player.serverLevel()));
        }
        if (runPwr) {
            onServer(minecraft, player -> runPwrPlant(player.serverLevel()));
        }
        if (runBwr) {
            onServer(minecraft, player -> runBwrPlant(player.serverLevel()));
        }
        if (runCandu) {
            onServer(minecraft, player -> runCanduPlant(player.serverLevel()));
        }
        if (runRbmk) {
            onServer(minecraft, player -> runRbmkPlant(player.serverLevel()));
        }
        if (runMagnox) {
            onServer(minecraft, player -> runMagnoxPlant(player.serverLevel()));
        }
        if (runAgr) {
            onServer(minecraft, player -> runAgrPlant(player.serverLevel()));
        }
        if (runHtgr) {
            onServer(minecraft, player -> runHtgrPlant(player.serverLevel()));
        }
        if (microLoad > 0) {
            onServer(minecraft, player -> runMicroGrid(player.serverLevel()));
        }
        if (runMsr) {
            onServer(minecraft, player -> runMsrPlant(player.serverLevel()));
        }
        if (runLftr) {
            onServer(minecraft, player -> runLftrPlant(player.serverLevel()));
        }
        if (runSfr) {
            onServer(minecraft, player -> runSfrPlant(player.serverLevel()));
        }
        if (runLfr) {
            onServer(minecraft, player -> runLfrPlant(player.serverLevel()));
        }
        if (runCell) {
            onServer(minecraft, player -> runCell(player.serverLevel()));
        }
        // Give the world two seconds before running any steps.
        if (++ticksInWorld < 40) {
            return;
        }

        // Reached only after the 40-tick settle. From here tick handles one step, keeping its
        // countdown across calls.
        Step step = STEPS.get(next);
        // A new step loads its delay once, and later calls keep counting the same value down.
        if (countdown < 0) {
            countdown = step.delay();
        }
        // Because of the post-decrement, a delay of d runs the action on the (d+1)th call for this
        // step. With delay 5, the checks see 5, 4, 3, 2, 1 and 0, and the action runs on the sixth
        // call.
        if (countdown-- > 0) {
            return;
        }
        countdown = -1;
        // next is moved past this step before its action runs. This lets an action that sets next
        // jump cleanly, and makes then() insert after the running step.
        next++;
        step.action().accept(minecraft);
    }

    /**
     * Used only from the static initializer. creativeTour builds its Step records directly and
     * adds them through then().
     */
    private static void step(int delay, Consumer<Minecraft> action) {
        STEPS.add(new Step(delay, action));
    }

    /** Name the step that will be added next, so {@code FROM} can resume there. */
    private static void mark(String name) {
        // The list size before the next step() call is exactly the index that step will take, so
        // the mark points at it.
        MARKS.put(name, STEPS.size());
    }

    /** A sub-tour woven into the running tour at its current position. */
    private static void then(List<Step> steps) {
        // next has already moved past the running step, so the new steps run straight after it and
        // every later step shifts by steps.size(). Indices stored in MARKS are not updated.
        STEPS.addAll(next, steps);
    }

    private static void deleteWorld(Minecraft minecraft) {
        // The world folder sits under the level source's base directory, with the same name that
        // createFlatWorld is given.
        Path directory = minecraft.getLevelSource().getBaseDir().resolve(WORLD);
        if (!Files.exists(directory)) {
            return;
        }
        // Files.walk lists the folder and everything below it. Reverse order puts deeper paths
        // before their parents, so each directory's contents come up for deletion before the
        // directory itself.
        try (Stream<Path> paths = Files.walk(directory)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            Criticality.LOG.warn("[autotest] could not delete the previous world", e);
        }
    }

    /**
     * Runs the action later on the server thread. The client's UUID is read now, the task is
     * queued with execute, and the player is looked up again by UUID when the task runs; the
     * action is skipped if no player is found. Callers return before the world changes, so the
     * next step's delay is what lets the change land.
     */
    private static void onServer(Minecraft minecraft, Consumer<ServerPlayer> action) {
        IntegratedServer server = minecraft.getSingleplayerServer();
        UUID id = minecraft.player.getUUID();
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void buildScene(Minecraft minecraft) {
        // Hides the HUD for the screenshots that follow. Later sections turn it back on where the
        // shots need it.
        minecraft.options.hideGui = true;
        onServer(minecraft, player -> {
            IntegratedServer server = minecraft.getSingleplayerServer();
            // Fixes the world at noon (time 6000) in clear weather, and stops time, weather and
            // mob spawning from changing between shots. These commands run with the server's own
            // command source, not the player's.
            for (String command : new String[]{
                "time set 6000", "weather clear",
                "gamerule doDaylightCycle false", "gamerule doWeatherCycle false", "gamerule doMobSpawning false"
            }) {
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            }

            ServerLevel level = server.overworld();
            // Lays a 17 by 17 smooth-stone pad at y -61, from x -8 to 8 and z -6 to 10, under the
            // boiler, tanks and ore rows.
            for (int x = -8; x <= 8; x++) {
                for (int z = -6; z <= 10; z++) {
                    level.setBlock(new BlockPos(x, FLOOR - 1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
                }
            }

            // One column per material that has an ore, starting at x -4 on z 8, with the normal
            // ore on the floor and the deepslate ore on top of it.
            int column = -4;
            for (Material material : Material.values()) {
                if (material.hasOre()) {
                    place(level, column, FLOOR, 8, ModMaterials.ore(material));
                    place(level, column, FLOOR + 1, 8, ModMaterials.deepslateOre(material));
                    column++;
                }
            }
            // A second row on z 9, starting one block further west at x -5, holds a storage block
            // for each material that has one.
            column = -5;
            for (Material material : Material.values()) {
                if (material.hasStorageBlock()) {
                    place(level, column, FLOOR, 9, ModMaterials.storageBlock(material));
                    column++;
                }
            }

            // A loaded boiler with a steam engine on top.
            place(level, BOILER.getX(), FLOOR, BOILER.getZ(), ModMachines.COMBUSTION_BOILER.get());
            place(level, BOILER.getX(), FLOOR + 1, BOILER.getZ(), ModMachines.STEAM_ENGINE.get());
            // The boiler's block entity is read back after placement so its water tank and first
            // fuel slot can be filled directly, with 8000 of water and 32 coal.
            BlockEntity blockEntity = level.getBlockEntity(BOILER);
            if (blockEntity instanceof CombustionBoilerBlockEntity boiler) {
                boiler.water().set(Fluids.WATER, 8000);
                boiler.fuel().set(0, new ItemStack(Items.COAL, 32));
            }

            // Three tanks side by side at x 0 to 2, z 3, hold water, steam and hot pressurized
            // water, followed by a water intake at x 4.
            fillTank(level, new BlockPos(0, FLOOR, 3), Fluids.WATER, 12000);
            fillTank(level, new BlockPos(1, FLOOR, 3), ModFluids.STEAM.get(), 7000);
            fillTank(level, new BlockPos(2, FLOOR, 3), ModFluids.HOT_PRESSURIZED_WATER.get(), 5000);
            place(level, 4, FLOOR, 3, ModMachines.WATER_INTAKE.get());

            // Two reactor casings are stacked at x 5, z 3.
            place(level, 5, FLOOR, 3, ModBlocks.REACTOR_CASING.get());
            place(level, 5, FLOOR + 1, 3, ModBlocks.REACTOR_CASING.get());

            buildTurbine(level);
            // Every blueprint is built facing south from its anchor. The controller positions used
            // later are fixed offsets from these anchors.
            GraphitePile.BLUEPRINT.build(level, PILE, Direction.SOUTH);
            TrigaReactor.BLUEPRINT.build(level, TRIGA, Direction.SOUTH);
            PressurizedWaterReactor.BLUEPRINT.build(level, PWR, Direction.SOUTH);
            TurbineBlueprints.LARGE.build(level, PWR_TURBINE, Direction.SOUTH);
            // Two steel pipes at x -51, z 5, at y -58 and -55, one block west of the large turbine
            // anchor.
            place(level, PWR.getX() + 15, FLOOR + 2, PWR.getZ() + 7, ModTransport.STEEL_PIPE.get());
            place(level, PWR.getX() + 15, FLOOR + 5, PWR.getZ() + 7, ModTransport.STEEL_PIPE.get());
            buildCoolingLoop(level);
            BoilingWaterReactor.BLUEPRINT.build(level, BWR, Direction.SOUTH);
            CanduReactor.BLUEPRINT.build(level, CANDU, Direction.SOUTH);
            RbmkReactor.BLUEPRINT.build(level, RBMK, Direction.SOUTH);
            MagnoxReactor.BLUEPRINT.build(level, MAGNOX, Direction.SOUTH);
            AdvancedGasReactor.BLUEPRINT.build(level, AGR, Direction.SOUTH);
            HighTemperatureReactor.BLUEPRINT.build(level, HTGR, Direction.SOUTH);
            Microreactor.BLUEPRINT.build(level, MICRO, Direction.SOUTH);
            MoltenSaltReactor.BLUEPRINT.build(level, MSR, Direction.SOUTH);
            LftrReactor.BLUEPRINT.build(level, LFTR, Direction.SOUTH);
            SodiumFastReactor.BLUEPRINT.build(level, SFR, Direction.SOUTH);
            LeadFastReactor.BLUEPRINT.build(level, LFR, Direction.SOUTH);

            // Puts the player back at the starting spot, facing south and tilted 15 degrees down,
            // the view used for the scene shot.
            player.teleportTo(level, 0.5, FLOOR, -3.5, 0, 15);
        });
    }

    private static void buildTurbine(ServerLevel level) {
        // Floor under the turbine.
        for (int x = 14; x <= 28; x++) {
            for (int z = -9; z <= 8; z++) {
                level.setBlock(new BlockPos(x, FLOOR - 1, z), Blocks.SMOOTH_STONE.defaultBlockState(), 3);
            }
        }

        // A hollow 5x6x5 casing shell; the faces of the z=0 wall are glass.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 6; y++) {
                for (int z = 0; z < 5; z++) {
                    // boundaries counts how many axes put the block at the shell's edge: 0 is the
                    // hollow inside, 1 a face, 2 an edge and 3 a corner. For example, (2, 3, 0)
                    // scores 1 and becomes glass, while (0, 3, 0) scores 2 and stays casing. So
                    // only the 3 by 4 middle of the z = 0 face, 12 blocks, is glass.
                    int boundaries = (x == 0 || x == 4 ? 1 : 0) + (y == 0 || y == 5 ? 1 : 0)
                            + (z == 0 || z == 4 ? 1 : 0);
                    if (boundaries > 0) {
                        Block block = boundaries == 1 && z == 0 ? ModTurbine.GLASS.get() : ModTurbine.CASING.get();
                        place(level, TURBINE.getX() + x, TURBINE.getY() + y, TURBINE.getZ() + z, block);
                    }
                }
            }
        }
        // The bearing replaces the casing in the middle of the floor, at (22, -60, 2), directly
        // under the shaft.
        place(level, TURBINE.getX() + 2, TURBINE.getY(), TURBINE.getZ() + 2, ModTurbine.BEARING.get());
        // The shaft fills y 1 to 4 in the centre column. The eight blocks around it on each level
        // fill the 3 by 3 by 4 inside of the shell completely.
        for (int y = 1; y <= 4; y++) {
            place(level, TURBINE.getX() + 2, TURBINE.getY() + y, TURBINE.getZ() + 2, ModTurbine.SHAFT.get());
            // Rings around the shaft: blades, then the coil, then the condenser tubes.
            Block ring = y <= 2 ? ModTurbine.BLADE.get() : y == 3
                    ? ModTurbine.COIL.get() : ModTurbine.CONDENSER_TUBES.get();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dz != 0) {
                        place(
                                level, TURBINE.getX() + 2 + dx, TURBINE.getY() + y,
                                TURBINE.getZ() + 2 + dz, ring);
                    }
                }
            }
        }
        // Both ports replace casing in the middle of the west wall, at x 20, z 2: the fluid port
        // at y -59 and the energy port at y -57.
        place(level, TURBINE.getX(), TURBINE.getY() + 1, TURBINE.getZ() + 2, ModStructures.FLUID_PORT.get());
        place(level, TURBINE.getX(), TURBINE.getY() + 3, TURBINE.getZ() + 2, ModStructures.ENERGY_PORT.get());
        // A three-block steel pipe and a three-block copper cable run west from the ports, at x
        // 19, 18 and 17.
        for (int x = 1; x <= 3; x++) {
            place(level, TURBINE.getX() - x, TURBINE.getY() + 1, TURBINE.getZ() + 2, ModTransport.STEEL_PIPE.get());
            place(level, TURBINE.getX() - x, TURBINE.getY() + 3, TURBINE.getZ() + 2, ModTransport.COPPER_CABLE.get());
        }
        // Placed last so it overwrites the casing that the shell loop put at this spot. Facing is
        // set east, to the outside of the shell, since place() would keep the default state.
        level.setBlock(
                TURBINE_CONTROLLER,
                ModTurbine.CONTROLLER.get()
                        .defaultBlockState()
                        .setValue(MachineBlock.FACING, Direction.EAST),
                3);
    }

    /** Builds the PWR's cooling tower and pipes two fluid ports on the large turbine to it. */
    private static void buildCoolingLoop(ServerLevel level) {
        ModCooling.BLUEPRINT.build(level, PWR_TOWER, Direction.SOUTH);
        // warmX is -48 and coldX is -46, two columns apart. portY is -56, four blocks above the
        // floor.
        int warmX = PWR_TURBINE.getX() + 2;
        int coldX = PWR_TURBINE.getX() + 4;
        int portY = -56;

        // The turbine-side ports sit at z 8, six blocks south of the turbine anchor. Only the warm
        // one is switched to output, on channel 1.
        place(level, warmX, portY, PWR_TURBINE.getZ() + 6, ModStructures.FLUID_PORT.get());
        setPortChannel(level, new BlockPos(warmX, portY, PWR_TURBINE.getZ() + 6), 1);
        place(level, coldX, portY, PWR_TURBINE.getZ() + 6, ModStructures.FLUID_PORT.get());

        // The tower-side ports sit at the tower anchor's z, 12. Here only the cold one is switched
        // to output, on channel 0, so each line has one output end.
        place(level, warmX, portY, PWR_TOWER.getZ(), ModStructures.FLUID_PORT.get());
        place(level, coldX, portY, PWR_TOWER.getZ(), ModStructures.FLUID_PORT.get());
        setPortChannel(level, new BlockPos(coldX, portY, PWR_TOWER.getZ()), 0);

        // Fills z 9 to 11 between the two port rows with steel pipe on both lines.
        for (int z = PWR_TURBINE.getZ() + 7; z < PWR_TOWER.getZ(); z++) {
            place(level, warmX, portY, z, ModTransport.STEEL_PIPE.get());
            place(level, coldX, portY, z, ModTransport.STEEL_PIPE.get());
        }
    }

    /**
     * Sets the port's OUTPUT property to true only when the block is a structure port, then reads
     * the block entity again and sets its channel. Either part is skipped when the block or the
     * entity is of another kind.
     */
    private static void setPortChannel(ServerLevel level, BlockPos pos, int channel) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof StructurePortBlock) {
            level.setBlock(pos, state.setValue(StructurePortBlock.OUTPUT, true), 3);
        }
        if (level.getBlockEntity(pos) instanceof StructurePortBlockEntity port) {
            port.setChannel(channel);
        }
    }

    private static void startPwr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(PWR_CONTROLLER);
            // A null core is taken to mean the multiblock has not formed. The warning is logged
            // and nothing is loaded.
            if (!(blockEntity instanceof ReactorControllerBlockEntity pwr) || pwr.core() == null) {
                Criticality.LOG.warn("[autotest] the PWR has not formed");
                return;
            }

            // The fuel handler is taken from above the block at PWR.offset(7, 7, 7), which is
            // (-59, -53, 5). Every slot is offered one fuel assembly, and the loop does nothing
            // when no handler is found.
            ItemHandler fuel = Caps.items(level, PWR.offset(7, 7, 7), Direction.UP);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(PressurizedWaterReactor.FUEL_ASSEMBLY.get()), false);
            }
            // Borax into the last slot.
            if (fuel != null) {
                fuel.insert(fuel.slots() - 1, new ItemStack(ModMaterials.gem(Material.BORAX), 16), false);
            }

            // Supplies the pumps, feedwater and cooling once before startAt, so they are in place
            // on the tick the reactor starts. From the next tick on, tick repeats this through
            // runPwr.
            runPwrPlant(level);
            pwr.startAt(0.75);
            pwr.command(9, 0, 200.0);
            runPwr = true;
        });
    }

    /** Keeps the PWR's pumps, feedwater, turbine cooling water and tower makeup supplied. */
    private static void runPwrPlant(ServerLevel level) {
        // Returns when the controller is missing or its sink is not a steam-generator sink.
        if (!(level.getBlockEntity(PWR_CONTROLLER) instanceof ReactorControllerBlockEntity pwr)
                || !(pwr.sink() instanceof SteamGeneratorSink plant)) {
            return;
        }

        // Each call offers the pumps their full power capacity and fills feedwater up to the
        // sink's waterSpace.
        EnergyHandler pumps = Caps.energy(level, PWR.offset(5, 2, 3), Direction.NORTH);
        if (pumps != null) {
            pumps.insert(plant.pumpPower().capacity(), false);
        }
        FluidHandler water = Caps.fluids(level, PWR.offset(3, 2, 7), Direction.WEST);
        if (water != null) {
            water.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        BlockPos turbinePos = PWR_TURBINE.offset(TurbineBlueprints.LARGE.controller());
        // Cooling water is topped back up to 8000 only once it falls under 4000, so it swings
        // between the two values. At 3999 it is reset; at 4000 it is left alone.
        if (level.getBlockEntity(turbinePos) instanceof TurbineControllerBlockEntity turbine
                && turbine.coolingWater().amount() < 4000) {
            turbine.coolingWater().set(ModFluids.COOLING_WATER.get(), 8000);
        }
        // Empty the turbine's energy buffer.
        if (level.getBlockEntity(turbinePos) instanceof TurbineControllerBlockEntity turbine) {
            turbine.energy().setStored(0);
        }
        BlockPos towerPos = PWR_TOWER.offset(ModCooling.BLUEPRINT.controller());
        if (level.getBlockEntity(towerPos) instanceof CoolingTowerBlockEntity tower) {
            // The tower's makeup water is set to its full capacity on every call.
            tower.makeup().set(Fluids.WATER, tower.makeup().capacity());
        }
    }

    private static void startBwr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(BWR.offset(BoilingWaterReactor.BLUEPRINT.controller()));
            if (!(blockEntity instanceof ReactorControllerBlockEntity bwr) || bwr.core() == null) {
                Criticality.LOG.warn("[autotest] the BWR has not formed");
                return;
            }

            // BWR fuel goes in from above at BWR.offset(8, 12, 8), one bundle per slot.
            ItemHandler fuel = Caps.items(level, BWR.offset(8, 12, 8), Direction.UP);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(BoilingWaterReactor.FUEL_BUNDLE.get()), false);
            }

            // Supplied once before startAt(0.9), then kept supplied by tick through runBwr.
            runBwrPlant(level);
            bwr.startAt(0.9);
            runBwr = true;
        });
    }

    /** Keeps the BWR's feedwater and pumps supplied and vents its steam. */
    private static void runBwrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(BWR.offset(BoilingWaterReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity bwr)
                || !(bwr.sink() instanceof DirectCycleSink plant)) {
            return;
        }
        // Feedwater is filled up to the free space of the direct-cycle sink's own feedwater tank,
        // while the pumps get their full capacity.
        FluidHandler feed = Caps.fluids(level, BWR.offset(3, 4, 7), Direction.WEST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.feedwater().space(), false);
        }
        EnergyHandler pumps = Caps.energy(level, BWR.offset(5, 2, 3), Direction.NORTH);
        if (pumps != null) {
            pumps.insert(plant.pumpPower().capacity(), false);
        }
        // The steam tank is emptied on every call, so steam never builds up in it between ticks.
        plant.steam().set(Fluids.EMPTY, 0);
    }

    private static void startCandu(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(CANDU.offset(CanduReactor.BLUEPRINT.controller()));
            if (!(blockEntity instanceof ReactorControllerBlockEntity candu) || candu.core() == null) {
                Criticality.LOG.warn("[autotest] the CANDU has not formed");
                return;
            }

            // CANDU fuel is loaded from the north side of CANDU.offset(10, 4, 3), one bundle per
            // slot.
            ItemHandler fuel = Caps.items(level, CANDU.offset(10, 4, 3), Direction.NORTH);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(CanduReactor.FUEL_BUNDLE.get()), false);
            }

            runCanduPlant(level);
            candu.startAt(0.9);
            runCandu = true;
        });
    }

    /** Keeps the CANDU's heavy water, feedwater and pumps supplied and vents its steam. */
    private static void runCanduPlant(ServerLevel level) {
        // Unlike the BWR and RBMK, the CANDU's sink must be a steam-generator sink, which has a
        // primary tank for the heavy water as well as feedwater.
        if (!(level.getBlockEntity(CANDU.offset(CanduReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity candu)
                || !(candu.sink() instanceof SteamGeneratorSink plant)) {
            return;
        }
        // Heavy water goes to the port at CANDU.offset(2, 4, 9), up to the primary tank's free
        // space, and feedwater goes to CANDU.offset(2, 6, 7). Both are filled from the west side.
        FluidHandler heavy = Caps.fluids(level, CANDU.offset(2, 4, 9), Direction.WEST);
        if (heavy != null) {
            heavy.fill(ModFluids.HEAVY_WATER.get(), plant.primary().space(), false);
        }
        FluidHandler feed = Caps.fluids(level, CANDU.offset(2, 6, 7), Direction.WEST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.feedwater().space(), false);
        }
        EnergyHandler pumps = Caps.energy(level, CANDU.offset(6, 4, 3), Direction.NORTH);
        if (pumps != null) {
            pumps.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    private static void startRbmk(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(RBMK.offset(RbmkReactor.BLUEPRINT.controller()));
            if (!(blockEntity instanceof ReactorControllerBlockEntity rbmk) || rbmk.core() == null) {
                Criticality.LOG.warn("[autotest] the RBMK has not formed");
                return;
            }

            // RBMK fuel rods go in from above at RBMK.offset(8, 8, 9), one per slot.
            ItemHandler fuel = Caps.items(level, RBMK.offset(8, 8, 9), Direction.UP);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(RbmkReactor.FUEL_ROD.get()), false);
            }

            runRbmkPlant(level);
            rbmk.startAt(0.9);
            runRbmk = true;
        });
    }

    /** Keeps the RBMK's feedwater and pumps supplied and vents its steam. */
    private static void runRbmkPlant(ServerLevel level) {
        // Same pattern as runBwrPlant with the RBMK's own port offsets: feedwater from the west,
        // pumps from the north, steam emptied on each call.
        if (!(level.getBlockEntity(RBMK.offset(RbmkReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity rbmk)
                || !(rbmk.sink() instanceof DirectCycleSink plant)) {
            return;
        }
        FluidHandler feed = Caps.fluids(level, RBMK.offset(2, 4, 7), Direction.WEST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.feedwater().space(), false);
        }
        EnergyHandler pumps = Caps.energy(level, RBMK.offset(6, 4, 2), Direction.NORTH);
        if (pumps != null) {
            pumps.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    private static void startMagnox(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity blockEntity = level.getBlockEntity(MAGNOX.offset(MagnoxReactor.BLUEPRINT.controller()));
            if (!(blockEntity instanceof ReactorControllerBlockEntity magnox) || magnox.core() == null) {
                Criticality.LOG.warn("[autotest] the Magnox has not formed");
                return;
            }

            // Magnox elements go in from above at MAGNOX.offset(10, 18, 10), the highest loading
            // point of the gas reactors here.
            ItemHandler fuel = Caps.items(level, MAGNOX.offset(10, 18, 10), Direction.UP);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(MagnoxReactor.FUEL_ELEMENT.get()), false);
            }

            runMagnoxPlant(level);
            magnox.startAt(0.9);
            runMagnox = true;
        });
    }

    /** Keeps the Magnox's CO2, feedwater and blowers supplied and vents its steam. */
    private static void runMagnoxPlant(ServerLevel level) {
        if (!(level.getBlockEntity(MAGNOX.offset(MagnoxReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity magnox)
                || !(magnox.sink() instanceof SteamGeneratorSink plant)) {
            return;
        }
        // CO2 fills the primary side up to its free space, and water fills up to waterSpace,
        // through two west-facing ports six blocks apart on z.
        FluidHandler gas = Caps.fluids(level, MAGNOX.offset(4, 5, 7), Direction.WEST);
        if (gas != null) {
            gas.fill(ModFluids.CARBON_DIOXIDE.get(), plant.primary().space(), false);
        }
        FluidHandler water = Caps.fluids(level, MAGNOX.offset(4, 5, 13), Direction.WEST);
        if (water != null) {
            water.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        // The blowers are fed from the north side of MAGNOX.offset(12, 5, 4) with the sink's full
        // pump power capacity.
        EnergyHandler blowers = Caps.energy(level, MAGNOX.offset(12, 5, 4), Direction.NORTH);
        if (blowers != null) {
            blowers.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    private static void startAgr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity entity = level.getBlockEntity(
                    AGR.offset(AdvancedGasReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity agr) || agr.core() == null) {
                Criticality.LOG.warn("[autotest] the AGR has not formed");
                return;
            }
            // AGR fuel goes in from above at AGR.offset(9, 12, 9).
            ItemHandler fuel = Caps.items(level, AGR.offset(9, 12, 9), Direction.UP);
            for (int slot = 0; fuel != null && slot < fuel.slots(); slot++) {
                fuel.insert(slot, new ItemStack(AdvancedGasReactor.FUEL_ELEMENT.get()), false);
            }
            runAgrPlant(level);
            agr.startAt(0.9);
            runAgr = true;
        });
    }

    /** Keeps the AGR's CO2, feedwater and circulators supplied and vents its steam. */
    private static void runAgrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(AGR.offset(AdvancedGasReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity agr)
                || !(agr.sink() instanceof SteamGeneratorSink plant)) {
            return;
        }
        // Same pattern as the Magnox with the AGR's own ports. Its circulators are fed from the
        // south side of AGR.offset(12, 4, 16) rather than from the north.
        FluidHandler gas = Caps.fluids(level, AGR.offset(2, 4, 7), Direction.WEST);
        if (gas != null) {
            gas.fill(ModFluids.CARBON_DIOXIDE.get(), plant.primary().space(), false);
        }
        FluidHandler water = Caps.fluids(level, AGR.offset(2, 4, 11), Direction.WEST);
        if (water != null) {
            water.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        EnergyHandler circulators = Caps.energy(level, AGR.offset(12, 4, 16), Direction.SOUTH);
        if (circulators != null) {
            circulators.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    private static void startHtgr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity entity = level.getBlockEntity(
                    HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity htgr) || htgr.core() == null) {
                Criticality.LOG.warn("[autotest] the HTGR has not formed");
                return;
            }
            // Puts one stack of 32 pebbles into slot 0 of the hopper above HTGR.offset(7, 20, 9).
            // Unlike the other start methods, this one does not call startAt; htgrToPower does
            // that 40 ticks later.
            ItemHandler feed = Caps.items(level, HTGR.offset(7, 20, 9), Direction.UP);
            if (feed != null) {
                feed.insert(0, new ItemStack(HighTemperatureReactor.FUEL_PEBBLES.get(), 32), false);
            }
            // runHtgr goes true before the reactor starts, so the plant is supplied while the bed
            // loads.
            runHtgrPlant(level);
            runHtgr = true;
        });
    }

    /** Logs how far the HTGR's pebble bed has loaded, then starts it. */
    private static void htgrToPower(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity entity = level.getBlockEntity(
                    HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller()));
            // Returns without a log when the HTGR has not formed, since startHtgr has already
            // logged that case.
            if (!(entity instanceof ReactorControllerBlockEntity htgr) || htgr.core() == null) {
                return;
            }
            // loadedElements and pebblesInHopper show how much of the 32 pebbles reached the bed
            // in the 40 ticks since startHtgr.
            Criticality.LOG.info(
                    "[autotest] HTGR bed: {} columns filled, {} charges left in the hopper",
                    htgr.loadedElements(), htgr.pebblesInHopper());
            htgr.startAt(0.9);
        });
    }

    private static void walkAwayFromHtgr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity entity = player.serverLevel().getBlockEntity(
                    HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller()));
            // There is no formed check here. The three commands, codes 6, 4 and 8 with zero
            // arguments, go to any reactor controller found.
            if (entity instanceof ReactorControllerBlockEntity htgr) {
                htgr.command(6, 0, 0.0);
                htgr.command(4, 0, 0.0);
                htgr.command(8, 0, 0.0);
            }
        });
    }

    private static void runHtgrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(HTGR.offset(HighTemperatureReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity htgr)
                || !(htgr.sink() instanceof SteamGeneratorSink plant)) {
            return;
        }
        // Helium fills the primary side up to its free space and feedwater fills up to waterSpace,
        // both from the west. The circulators get full pump capacity from the north.
        FluidHandler helium = Caps.fluids(level, HTGR.offset(3, 2, 7), Direction.WEST);
        if (helium != null) {
            helium.fill(ModFluids.HELIUM.get(), plant.primary().space(), false);
        }
        FluidHandler feed = Caps.fluids(level, HTGR.offset(3, 2, 11), Direction.WEST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        EnergyHandler circulators = Caps.energy(level, HTGR.offset(9, 2, 5), Direction.NORTH);
        if (circulators != null) {
            circulators.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    /** Starts the microreactor and draws as much from its grid as it gives. */
    private static void startMicro(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity entity = player.serverLevel().getBlockEntity(
                    MICRO.offset(Microreactor.BLUEPRINT.controller()));
            // The microreactor gets no fuel, coolant or feed here. It is started at 1.0, and its
            // only ongoing support is the grid draw.
            if (!(entity instanceof ReactorControllerBlockEntity micro) || micro.core() == null) {
                Criticality.LOG.warn("[autotest] the microreactor has not formed");
                return;
            }
            // microLoad is set inside the server task, and tick reads it on the client thread from
            // its next call.
            micro.startAt(1.0);
            microLoad = Long.MAX_VALUE;
        });
    }

    private static void startMsr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity entity = level.getBlockEntity(MSR.offset(MoltenSaltReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity msr) || msr.core() == null) {
                Criticality.LOG.warn("[autotest] the MSR has not formed");
                return;
            }
            // Ten fuel salt go into slot 0 of the item port on the north side of MSR.offset(11, 2,
            // 7).
            ItemHandler port = Caps.items(level, MSR.offset(11, 2, 7), Direction.NORTH);
            if (port != null) {
                port.insert(0, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), 10), false);
            }
            runMsrPlant(level);
            msr.startAt(1.0);
            runMsr = true;
        });
    }

    private static void runMsrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(MSR.offset(MoltenSaltReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity msr)
                || !(msr.sink() instanceof MoltenSaltSink salt)) {
            return;
        }
        // The MSR's water and power ports face east, on the x + 17 side. Both are supplied through
        // the steam sink held by the molten-salt sink.
        FluidHandler feed = Caps.fluids(level, MSR.offset(17, 3, 9), Direction.EAST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), salt.steam().waterSpace(), false);
        }
        EnergyHandler power = Caps.energy(level, MSR.offset(17, 4, 11), Direction.EAST);
        if (power != null) {
            power.insert(salt.steam().pumpPower().capacity(), false);
        }
        // salt.steam().steam() is the steam tank inside that nested sink, and it is emptied on
        // every call.
        salt.steam().steam().set(Fluids.EMPTY, 0);
    }

    /** Loads fuel salt and thorium salt and starts the LFTR. */
    private static void startLftr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockEntity entity = level.getBlockEntity(LFTR.offset(LftrReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity lftr) || lftr.core() == null) {
                Criticality.LOG.warn("[autotest] the LFTR has not formed");
                return;
            }
            // Both salts go into slot 0 of the same port: the 10 fuel salt first, then 64 thorium
            // salt.
            ItemHandler port = Caps.items(level, LFTR.offset(6, 2, 5), Direction.NORTH);
            if (port != null) {
                port.insert(0, new ItemStack(MoltenSaltReactor.FUEL_SALT.get(), 10), false);
                port.insert(0, new ItemStack(LftrReactor.THORIUM_SALT.get(), 64), false);
            }
            runLftrPlant(level);
            lftr.startAt(1.0);
            runLftr = true;
        });
    }

    private static void runLftrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(LFTR.offset(LftrReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity lftr)
                || !(lftr.sink() instanceof MoltenSaltSink salt)) {
            return;
        }
        // Same shape as runMsrPlant, using the LFTR's own east-side ports at x + 13.
        FluidHandler feed = Caps.fluids(level, LFTR.offset(13, 3, 7), Direction.EAST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), salt.steam().waterSpace(), false);
        }
        EnergyHandler power = Caps.energy(level, LFTR.offset(13, 6, 10), Direction.EAST);
        if (power != null) {
            power.insert(salt.steam().pumpPower().capacity(), false);
        }
        salt.steam().steam().set(Fluids.EMPTY, 0);
    }

    /** Primes and starts the SFR. */
    private static void startSfr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity entity = player.serverLevel().getBlockEntity(
                    SFR.offset(SodiumFastReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity sfr) || sfr.core() == null) {
                Criticality.LOG.warn("[autotest] the SFR has not formed");
                return;
            }
            // prime() is called before the first supply and before startAt. runSfrPlant does not
            // call it, so it happens once per start.
            sfr.prime();
            runSfrPlant(player.serverLevel());
            sfr.startAt(1.0);
            runSfr = true;
        });
    }

    private static void runSfrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(SFR.offset(SodiumFastReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity sfr)
                || !(sfr.sink() instanceof FastBreederSink breeder)) {
            return;
        }
        // The fast-breeder sink wraps a steam-generator sink, and only that inner sink is supplied
        // here.
        SteamGeneratorSink plant = breeder.steam();
        FluidHandler feed = Caps.fluids(level, SFR.offset(17, 3, 9), Direction.EAST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        EnergyHandler power = Caps.energy(level, SFR.offset(17, 5, 12), Direction.EAST);
        if (power != null) {
            power.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    /** Primes and starts the LFR. */
    private static void startLfr(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity entity = player.serverLevel().getBlockEntity(
                    LFR.offset(LeadFastReactor.BLUEPRINT.controller()));
            if (!(entity instanceof ReactorControllerBlockEntity lfr) || lfr.core() == null) {
                Criticality.LOG.warn("[autotest] the LFR has not formed");
                return;
            }
            // Same order as startSfr: prime, supply once, then start at 1.0.
            lfr.prime();
            runLfrPlant(player.serverLevel());
            lfr.startAt(1.0);
            runLfr = true;
        });
    }

    private static void runLfrPlant(ServerLevel level) {
        if (!(level.getBlockEntity(LFR.offset(LeadFastReactor.BLUEPRINT.controller()))
                instanceof ReactorControllerBlockEntity lfr)
                || !(lfr.sink() instanceof LeadPoolSink lead)) {
            return;
        }
        // The lead-pool sink wraps a steam-generator sink in the same way as the fast-breeder
        // sink.
        SteamGeneratorSink plant = lead.steam();
        FluidHandler feed = Caps.fluids(level, LFR.offset(16, 3, 11), Direction.EAST);
        if (feed != null) {
            feed.fill(ModFluids.DEMINERALIZED_WATER.get(), plant.waterSpace(), false);
        }
        EnergyHandler power = Caps.energy(level, LFR.offset(16, 5, 14), Direction.EAST);
        if (power != null) {
            power.insert(plant.pumpPower().capacity(), false);
        }
        plant.steam().set(Fluids.EMPTY, 0);
    }

    /** Draws {@link #microLoad} from the microreactor's grid. */
    private static void runMicroGrid(ServerLevel level) {
        // The grid is reached from the west side of MICRO.offset(6, 3, 9), and extract is asked
        // for microLoad on each call.
        EnergyHandler grid = Caps.energy(level, MICRO.offset(6, 3, 9), Direction.WEST);
        if (grid != null) {
            grid.extract(microLoad, false);
        }
    }

    /** Stops supplying the Magnox and melts its whole core down. */
    private static void detonateMagnox(Minecraft minecraft) {
        onServer(minecraft, player -> {
            // runMagnox is cleared first, inside the server task, so tick stops supplying the
            // plant from its next call even if the core is missing.
            runMagnox = false;
            BlockEntity entity = player.serverLevel()
                    .getBlockEntity(MAGNOX.offset(MagnoxReactor.BLUEPRINT.controller()));
            if (entity instanceof ReactorControllerBlockEntity magnox && magnox.core() != null) {
                // meltEverything is reached through the formed core, so nothing melts if the
                // Magnox never formed.
                magnox.core().meltEverything();
            } else {
                Criticality.LOG.warn("[autotest] no Magnox to melt");
            }
        });
    }

    private static void startTriga(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity blockEntity = player.serverLevel().getBlockEntity(TRIGA_CONTROLLER);
            // There is no formed check. Any reactor controller at TRIGA_CONTROLLER is started at
            // 0.3, and anything else is left alone without a log.
            if (blockEntity instanceof ReactorControllerBlockEntity triga) {
                triga.startAt(0.3);
            }
        });
    }

    private static void startPile(Minecraft minecraft) {
        onServer(minecraft, player -> {
            BlockEntity blockEntity = player.serverLevel().getBlockEntity(PILE_CONTROLLER);
            if (!(blockEntity instanceof ReactorControllerBlockEntity pile)) {
                return;
            }
            // Sends two controller commands: code 4 with 1.0, then code 5 with 0.001. No run flag
            // is set, so the pile gets no supplies from tick.
            pile.command(4, 0, 1.0);
            pile.command(5, 0, 0.001);
        });
    }

    /** Hands the player a structure projector set to a large turbine, with a few casings already placed. */
    private static void showProjector(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();

            // The projector's stored anchor, (35, -60, 0), is also where a dirt block is put, next
            // to three casings at x 32 to 34.
            BlockPos anchor = new BlockPos(35, FLOOR, 0);
            ItemStack projector = new ItemStack(ModTools.STRUCTURE_PROJECTOR.get());
            // Blueprint, Anchor, Facing and Layer are written into the item's data: the anchor as
            // the packed long from asLong, and the facing as south's 2D data value.
            ItemData.update(projector, data -> {
                data.putString("Blueprint", "large_turbine");
                data.putLong("Anchor", anchor.asLong());
                data.putInt("Facing", Direction.SOUTH.get2DDataValue());
                data.putInt("Layer", -1);
            });
            // The projector replaces whatever was in the main hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, projector);

            for (int x = 32; x <= 34; x++) {
                place(level, x, FLOOR, 0, ModTurbine.CASING.get());
            }
            place(level, 35, FLOOR, 0, Blocks.DIRT);
            // Stands the player 8.5 blocks north of the anchor row, facing south and tilted up 8
            // degrees.
            player.teleportTo(level, 35.5, FLOOR, -8.5, 0, -8);
        });
    }

    private static void feedTurbine(ServerLevel level) {
        // Each call fills the steam and cooling water to capacity, zeroes the stored energy and
        // empties the condensate, so the turbine sees the same inputs every tick.
        if (level.getBlockEntity(TURBINE_CONTROLLER) instanceof TurbineControllerBlockEntity turbine) {
            turbine.steam().set(ModFluids.HIGH_PRESSURE_STEAM.get(), turbine.steam().capacity());
            turbine.coolingWater().set(Fluids.WATER, turbine.coolingWater().capacity());
            turbine.energy().setStored(0);
            turbine.condensate().set(Fluids.EMPTY, 0);
        }
    }

    /**
     * Queues a screenshot of every five-row page of each mod creative tab, then of a few item
     * tooltips, to run next in the tour.
     */
    private static void creativeTour(Minecraft minecraft) {
        // Tab contents are rebuilt first, with the permission flag set to true, so getDisplayItems
        // reflects the current features before pages are counted.
        CreativeModeTabs.tryRebuildTabContents(
                minecraft.player.connection.enabledFeatures(), true, minecraft.level.registryAccess());

        List<Step> steps = new ArrayList<>();
        int number = 0;
        for (RegEntry<CreativeModeTab> entry : ModCreativeTabs.all()) {
            CreativeModeTab tab = entry.get();
            // rows is the item count divided by 9 and rounded up: 23 items give (23 + 8) / 9 = 3
            // rows.
            int rows = (tab.getDisplayItems().size() + 8) / 9;
            String name = entry.id().getPath();
            // A page is added every five rows, at least one per tab, stopping once a page reaches
            // the last row. Twelve rows give pages at rows 0, 5 and 10; 3 rows give only row 0; an
            // empty tab still gives one page at row 0.
            for (int row = 0; row == 0 || row + 5 <= rows + 4; row += 5) {
                // first and page copy the loop values because the lambdas need effectively final
                // locals.
                int first = row;
                // number counts pages across all tabs, so file names run creative_1_, creative_2_
                // and onward through every tab, in ModCreativeTabs.all() order.
                number++;
                int page = number;
                steps.add(new Step(5, m -> showCreativeTab(m, tab, first)));
                steps.add(new Step(15, m -> screenshot(m, "creative_" + page + "_" + name)));
                if (row + 5 >= rows) {
                    break;
                }
            }
        }

        // Three tooltip shots follow the pages, each named after the item's registry path.
        for (Item item : new Item[]{
            PressurizedWaterReactor.FUEL_ASSEMBLY.get(),
            ModTools.STRUCTURE_PROJECTOR.get(),
            ModTurbine.BLADE.get().asItem()
        }) {
            steps.add(new Step(5, m -> hoverCreativeItem(m, item)));
            steps.add(new Step(15, m -> screenshot(
                    m, "creative_tooltip_" + BuiltInRegistries.ITEM.getKey(item).getPath())));
        }

        // The last spliced step closes the creative screen before the tour goes on.
        steps.add(new Step(5, m -> m.setScreen(null)));
        // then() inserts at next, so all these steps run straight after the creativeTour step
        // itself.
        then(steps);
    }

    private static CreativeModeInventoryScreen showCreativeTab(Minecraft minecraft, CreativeModeTab tab, int firstRow) {
        CreativeModeInventoryScreen screen;
        // Reuses an already open creative screen so successive pages share one screen, and opens a
        // new one only otherwise.
        if (minecraft.screen instanceof CreativeModeInventoryScreen open) {
            screen = open;
        } else {
            screen = new CreativeModeInventoryScreen(
                    minecraft.player, minecraft.player.connection.enabledFeatures(), true);
            minecraft.setScreen(screen);
        }
        try {
            // Page, tab and scroll offset are not public, so they are set by reflection.
            Field pages = CreativeModeInventoryScreen.class.getDeclaredField("pages");
            pages.setAccessible(true);
            // The page whose visible tabs include the tab is found through the private pages list.
            // Every public method named setCurrentPage is invoked with it, so the tab's page
            // becomes current before selectTab runs.
            for (Object page : (List<?>) pages.get(screen)) {
                if (((List<?>) page.getClass().getMethod("getVisibleTabs").invoke(page)).contains(tab)) {
                    for (Method method : CreativeModeInventoryScreen.class.getMethods()) {
                        if (method.getName().equals("setCurrentPage")) {
                            method.invoke(screen, page);
                        }
                    }
                }
            }
            // selectTab is private and takes the tab itself, switching the screen to that tab.
            Method select = CreativeModeInventoryScreen.class.getDeclaredMethod("selectTab", CreativeModeTab.class);
            select.setAccessible(true);
            select.invoke(screen, tab);

            int rows = (tab.getDisplayItems().size() + 8) / 9;
            // The scroll fraction is firstRow over the number of rows that can scroll, capped at
            // 1. With 12 rows, firstRow 5 gives 5 / 7, about 0.71, and firstRow 10 gives 10 / 7,
            // capped to 1. A tab of five rows or fewer is not scrolled.
            float scroll = rows > 5 ? Math.min(1f, firstRow / (float) (rows - 5)) : 0f;
            // The menu is scrolled, and the screen's private scrollOffs is set to the same value,
            // so the list and the screen's stored offset agree.
            screen.getMenu().scrollTo(scroll);
            Field offset = CreativeModeInventoryScreen.class.getDeclaredField("scrollOffs");
            offset.setAccessible(true);
            offset.setFloat(screen, scroll);
        } catch (ReflectiveOperationException e) {
            Criticality.LOG.warn("[autotest] could not open creative tab {}", tab.getDisplayName().getString(), e);
        }
        // Park the cursor in the corner so no tooltip shows.
        moveMouse(minecraft, 0, 0);
        return screen;
    }

    /** Opens the creative tab holding the item and moves the cursor over its slot. */
    private static void hoverCreativeItem(Minecraft minecraft, Item item) {
        for (RegEntry<CreativeModeTab> entry : ModCreativeTabs.all()) {
            // The display items are copied into a list so they can be indexed. The first stack
            // matching the item decides the tab and the row that gets scrolled to, index / 9; for
            // example, index 47 gives row 5.
            List<ItemStack> stacks = new ArrayList<>(entry.get().getDisplayItems());
            for (int index = 0; index < stacks.size(); index++) {
                if (!stacks.get(index).is(item)) {
                    continue;
                }
                CreativeModeInventoryScreen screen =
                        showCreativeTab(minecraft, entry.get(), index / 9);
                // The first menu slot showing the item gets the cursor at its centre, eight GUI
                // pixels in from the slot's corner, and the search ends there.
                for (Slot slot : screen.getMenu().slots) {
                    if (slot.getItem().is(item)) {
                        moveMouse(minecraft, screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8);
                        return;
                    }
                }
            }
        }
        // Reached only when no tab both holds the item and shows it in a menu slot after
        // scrolling.
        Criticality.LOG.warn("[autotest] {} is in no creative tab", item);
    }

    private static void moveMouse(Minecraft minecraft, double guiX, double guiY) {
        // The window gives both the pixel size and the GUI-scaled size used to convert
        // coordinates.
        Window window = minecraft.getWindow();
        try {
            // MouseHandler stores raw screen coordinates, so scale the GUI position up.
            for (String name : new String[] {"xpos", "ypos"}) {
                Field field = minecraft.mouseHandler.getClass().getDeclaredField(name);
                field.setAccessible(true);
                boolean isX = name.equals("xpos");
                // Each GUI coordinate is multiplied by the window's pixel size over its GUI-scaled
                // size. At 1920 pixels wide and 480 scaled, guiX 100 becomes 400. xpos and ypos
                // are private fields of the mouse handler, written through reflection.
                field.setDouble(
                        minecraft.mouseHandler,
                        (isX ? guiX : guiY)
                                * (isX ? window.getScreenWidth() : window.getScreenHeight())
                                / (isX ? window.getGuiScaledWidth() : window.getGuiScaledHeight()));
            }
        } catch (ReflectiveOperationException e) {
            Criticality.LOG.warn("[autotest] could not move the mouse", e);
        }
    }

    private static void holdItems(Minecraft minecraft) {
        // Chat is cleared and the GUI shown so the hotbar is visible in the next shots.
        minecraft.gui.getChat().clearMessages(false);
        minecraft.options.hideGui = false;
        onServer(minecraft, player -> {
            // Nine stacks, one for each hotbar slot 0 to 8, written over whatever the slots held.
            ItemStack[] hotbar = {
                new ItemStack(ModTools.OPERATORS_MANUAL.get()),
                new ItemStack(ModTools.STRUCTURE_PROJECTOR.get()),
                new ItemStack(ModTools.FORGING_HAMMER.get()),
                new ItemStack(PressurizedWaterReactor.FUEL_ASSEMBLY.get(), 4),
                new ItemStack(ModMaterials.ingot(Material.URANIUM), 32),
                new ItemStack(ModTransport.STEEL_PIPE.get(), 16),
                new ItemStack(ModTransport.COPPER_CABLE.get(), 16),
                new ItemStack(ModTurbine.BLADE.get(), 8),
                new ItemStack(PressurizedWaterReactor.CONTROLLER.get())
            };
            for (int slot = 0; slot < hotbar.length; slot++) {
                player.getInventory().setItem(slot, hotbar[slot]);
            }
            // Puts the player back at the starting spot, facing south.
            player.teleportTo(player.serverLevel(), 0.5, FLOOR, -3.5, 0, 15);
        });
        // Runs on the client at once, before the server task fills the hotbar. Slot 5 will hold
        // the steel pipes.
        selectHotbarSlot(minecraft, 5);
    }

    private static void selectHotbarSlot(Minecraft minecraft, int slot) {
        // Writes the client player's selected index directly, without going through a server task.
        minecraft.player.getInventory().selected = slot;
    }

    /**
     * Places a loaded calciner, and an electrolytic cell with a creative power supply beside it,
     * each with an empty tank on top.
     */
    private static void startChemistry(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            // The calciner goes at (6, -60, 3) with a bare tank above it, made by fillTank with no
            // fluid.
            place(level, CALCINER.getX(), FLOOR, CALCINER.getZ(), ModMachines.CALCINER.get());
            fillTank(level, CALCINER.above(), Fluids.EMPTY, 0);
            BlockEntity blockEntity = level.getBlockEntity(CALCINER);
            // Slot 0 gets 16 calcite and slot 1 gets 8 coal.
            if (blockEntity instanceof CalcinerBlockEntity kiln) {
                kiln.slots().set(0, new ItemStack(Items.CALCITE, 16));
                kiln.slots().set(1, new ItemStack(Items.COAL, 8));
            }

            // The cell at (8, -60, 3) also gets a bare tank above it and the creative supply to
            // its east. runCell then keeps its water topped up every tick.
            place(level, CELL.getX(), FLOOR, CELL.getZ(), ModMachines.ELECTROLYTIC_CELL.get());
            fillTank(level, CELL.above(), Fluids.EMPTY, 0);
            place(level, CELL.getX() + 1, FLOOR, CELL.getZ(), ModMachines.CREATIVE_POWER_SUPPLY.get());
            runCell = true;
        });
    }

    /** Keeps the electrolytic cell's water topped up. */
    private static void runCell(ServerLevel level) {
        if (level.getBlockEntity(CELL) instanceof ElectrolyticCellBlockEntity cell) {
            // Fills up to 8000 of water on every call.
            cell.water().fill(Fluids.WATER, 8_000, false);
        }
    }

    /** A water intake with a pipe and a tank above it, and the player wearing inspection goggles. */
    private static void gogglesRig(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            // The intake sits nine blocks west of the site, at (-49, -60, 100), with water on its
            // west, north and south sides and the east side left open.
            BlockPos intake = GOGGLES_SITE.offset(-9, 0, 0);
            for (Direction side : new Direction[] {Direction.WEST, Direction.NORTH, Direction.SOUTH}) {
                level.setBlock(intake.relative(side), Blocks.WATER.defaultBlockState(), 3);
            }
            // The pipe and tank stacked above the intake are what the goggles_pipe and
            // goggles_tank shots aim at.
            level.setBlock(intake, ModMachines.WATER_INTAKE.get().defaultBlockState(), 3);
            level.setBlock(intake.above(), ModTransport.STEEL_PIPE.get().defaultBlockState(), 3);
            level.setBlock(intake.above(2), ModMachines.FLUID_TANK.get().defaultBlockState(), 3);

            // Goggles go both on the head and in hotbar slot 0, and the client then selects slot
            // 0.
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModTools.INSPECTION_GOGGLES.get()));
            player.getInventory().setItem(0, new ItemStack(ModTools.INSPECTION_GOGGLES.get()));
        });
        selectHotbarSlot(minecraft, 0);
    }

    /** TRIGA fuel and control rod blocks to look at, with stacks of both in the hotbar. */
    private static void partsRig(Minecraft minecraft) {
        minecraft.gui.getChat().clearMessages(false);
        minecraft.options.hideGui = false;
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            BlockState fuel = TrigaReactor.FUEL.get().defaultBlockState();
            BlockState rod = TrigaReactor.CONTROL_ROD.get().defaultBlockState();
            // A single fuel block and a single control rod sit west of the site, at x -42 and -41.
            // To the east, two three-high columns stand at x -39 and -38, z 141.
            level.setBlock(PARTS_SITE.offset(-2, 0, 0), fuel, 3);
            level.setBlock(PARTS_SITE.offset(-1, 0, 0), rod, 3);

            for (int row = 0; row < 3; row++) {
                level.setBlock(PARTS_SITE.offset(1, row, 1), fuel, 3);
                level.setBlock(PARTS_SITE.offset(2, row, 1), rod, 3);
            }
            // Full stacks of both parts go into hotbar slots 0 and 1.
            player.getInventory().setItem(0, new ItemStack(TrigaReactor.FUEL.get(), 64));
            player.getInventory().setItem(1, new ItemStack(TrigaReactor.CONTROL_ROD.get(), 64));
        });
        selectHotbarSlot(minecraft, 0);
    }

    /** The controller of the cascade hall built at the fuel site. */
    private static BlockPos fuelController() {
        // Takes the blueprint's origin for FUEL_SITE facing south and converts the controller
        // offset to world coordinates, the same way fuelRig places blocks in the hall.
        Blueprint hall = ModCascade.BLUEPRINT;
        return Blueprint.toWorld(
                hall.controller(), hall.origin(FUEL_SITE, Direction.SOUTH), Direction.SOUTH);
    }

    private static void fuelRig(Minecraft minecraft) {
        minecraft.gui.getChat().clearMessages(false);
        minecraft.options.hideGui = true;
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            CriticalityCommand.build(level, ModCascade.BLUEPRINT, FUEL_SITE, Direction.SOUTH, false);
            Blueprint hall = ModCascade.BLUEPRINT;
            BlockPos origin = hall.origin(FUEL_SITE, Direction.SOUTH);
            // The creative supply goes at the hall-relative position (5, 1, 0), converted through
            // the same origin and facing as the controller.
            level.setBlock(
                    Blueprint.toWorld(new BlockPos(5, 1, 0), origin, Direction.SOUTH),
                    ModMachines.CREATIVE_POWER_SUPPLY.get().defaultBlockState(), 3);
            BlockEntity blockEntity = level.getBlockEntity(fuelController());
            if (blockEntity instanceof CascadeBlockEntity cascade) {
                // formNow comes before the feed is written and before the command, code 0 with 1,
                // is issued as the player.
                cascade.formNow();
                cascade.feed().set(ModFluids.URANIUM_HEXAFLUORIDE.get(), 16_000);
                cascade.command(player, 0, 1);
            }
            // A powered chemical reactor with hydrogen fluoride and yellowcake.
            BlockPos chemical = FUEL_SITE.offset(-10, 1, 0);
            // The chemical reactor stands on a concrete block at (110, -59, 140), with its
            // creative supply to the east and a tank on top.
            level.setBlock(chemical.below(), ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState(), 3);
            level.setBlock(chemical, ModFuelCycle.CHEMICAL_REACTOR.get().defaultBlockState(), 3);
            level.setBlock(chemical.east(), ModMachines.CREATIVE_POWER_SUPPLY.get().defaultBlockState(), 3);
            level.setBlock(chemical.above(), ModMachines.FLUID_TANK.get().defaultBlockState(), 3);
            BlockEntity chemicalEntity = level.getBlockEntity(chemical);
            if (chemicalEntity instanceof ChemicalReactorBlockEntity reactor) {
                // Tank A gets 6000 of hydrogen fluoride, and slot 0 gets 24 yellowcake.
                reactor.tankA().set(ModFluids.HYDROGEN_FLUORIDE.get(), 6_000);
                reactor.slots().set(0, new ItemStack(ModFuelCycle.YELLOWCAKE.get(), 24));
            }
        });
    }

    /**
     * Builds the power site: solar panels and trackers, a solar tower ringed by heliostats, and a row
     * of generators six blocks north.
     */
    private static void powerRig(Minecraft minecraft) {
        minecraft.gui.getChat().clearMessages(false);
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            // Sets the daytime to 6000, with clear weather for 24000 ticks and no rain or thunder.
            level.setDayTime(6000);
            level.setWeatherParameters(24000, 0, false, false);

            BlockState concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
            // Two columns of each panel tier.
            Block[] panels = {
                ModPower.AMORPHOUS_SOLAR_PANEL.get(),
                ModPower.POLYCRYSTALLINE_SOLAR_PANEL.get(),
                ModPower.MONOCRYSTALLINE_SOLAR_PANEL.get(),
                ModPower.MULTIJUNCTION_SOLAR_PANEL.get()
            };
            // Eight columns by two rows. col / 2 picks the tier, so columns 0 and 1 are amorphous
            // and columns 6 and 7 are multijunction.
            for (int col = 0; col < 8; col++) {
                for (int row = 0; row < 2; row++) {
                    level.setBlock(POWER_SITE.offset(col, 0, row), panels[col / 2].defaultBlockState(), 3);
                }
            }
            // Trackers go at x 210 and 213 on z 140.
            level.setBlock(
                    POWER_SITE.offset(10, 0, 0), ModPower.SOLAR_TRACKER.get().defaultBlockState(), 3);
            level.setBlock(
                    POWER_SITE.offset(13, 0, 0), ModPower.SOLAR_TRACKER.get().defaultBlockState(), 3);

            // The solar tower: a concrete column with the receiver and a steam engine on top.
            for (int layer = 0; layer < 6; layer++) {
                // Concrete fills y 0 to 5 of the tower column at x 220, z 146. The receiver sits
                // at y 6 and the steam engine at y 7.
                level.setBlock(POWER_SITE.offset(20, layer, 6), concrete, 3);
            }
            level.setBlock(POWER_SITE.offset(20, 6, 6), ModPower.SOLAR_RECEIVER.get().defaultBlockState(), 3);
            level.setBlock(POWER_SITE.offset(20, 7, 6), ModMachines.STEAM_ENGINE.get().defaultBlockState(), 3);
            BlockEntity blockEntity = level.getBlockEntity(POWER_SITE.offset(20, 6, 6));
            if (blockEntity instanceof SolarReceiverBlockEntity receiver) {
                // fluidHandler is asked for with a null side and filled with 8000 water.
                receiver.fluidHandler(null).fill(Fluids.WATER, 8_000, false);
            }
            // dx runs from -5 to 5 and dz from -1 to 3 in steps of two, giving candidate
            // heliostats at x 215 to 225 on z 139, 141 and 143. The test keeps those further than
            // 4 from the tower column at z 146, measured as x distance plus z distance. At dz 3
            // that distance is |dx| + 3, so dx -1 and 1 are left out, giving 16 heliostats.
            for (int dx = -5; dx <= 5; dx += 2) {
                for (int dz = -1; dz <= 3; dz += 2) {
                    if (Math.abs(dx) + Math.abs(dz - 6) > 4) {
                        level.setBlock(
                                POWER_SITE.offset(20 + dx, 0, dz), ModPower.HELIOSTAT.get().defaultBlockState(), 3);
                    }
                }
            }

            // The generator row is six blocks north of the site, at z 134.
            BlockPos row = POWER_SITE.offset(0, 0, -6);
            // A geothermal exchanger over a 3x3 lava pool, with a steam engine on top.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Lava fills the 3 by 3 area under the exchanger, at y -61.
                    level.setBlock(row.offset(dx, -1, dz), Blocks.LAVA.defaultBlockState(), 3);
                }
            }
            // This place overload turns the exchanger to face north when it has a facing.
            place(level, row, ModPower.GEOTHERMAL_EXCHANGER.get());
            level.setBlock(row.above(), ModMachines.STEAM_ENGINE.get().defaultBlockState(), 3);
            BlockEntity geothermalEntity = level.getBlockEntity(row);
            if (geothermalEntity instanceof GeothermalBlockEntity geothermal) {
                geothermal.fluidHandler(null).fill(Fluids.WATER, 8_000, false);
            }

            // A thermoelectric generator between lava and blue ice.
            level.setBlock(row.offset(4, -1, 0), Blocks.LAVA.defaultBlockState(), 3);
            place(level, row.offset(4, 0, 0), ModPower.THERMOELECTRIC_GENERATOR.get());
            level.setBlock(row.offset(4, 1, 0), Blocks.BLUE_ICE.defaultBlockState(), 3);

            // The Stirling engine at x 207 gets 12 coal in its first fuel slot.
            place(level, row.offset(7, 0, 0), ModPower.STIRLING_ENGINE.get());
            BlockEntity stirlingEntity = level.getBlockEntity(row.offset(7, 0, 0));
            if (stirlingEntity instanceof StirlingEngineBlockEntity stirling) {
                stirling.fuelSlots().set(0, new ItemStack(Items.COAL, 12));
            }

            // The creative supply at x 209 sits between the Stirling engine and the electrolytic
            // cell at x 210, whose water is set to full capacity.
            place(level, row.offset(9, 0, 0), ModMachines.CREATIVE_POWER_SUPPLY.get());
            place(level, row.offset(10, 0, 0), ModMachines.ELECTROLYTIC_CELL.get());
            BlockEntity cellEntity = level.getBlockEntity(row.offset(10, 0, 0));
            if (cellEntity instanceof ElectrolyticCellBlockEntity cell) {
                cell.water().set(Fluids.WATER, cell.water().capacity());
            }

            // The fuel cell at x 211 is placed with no fluids. The gas turbine at x 214 gets 16000
            // hydrogen through a null-side handler.
            place(level, row.offset(11, 0, 0), ModPower.FUEL_CELL.get());

            place(level, row.offset(14, 0, 0), ModPower.GAS_TURBINE.get());
            BlockEntity turbineEntity = level.getBlockEntity(row.offset(14, 0, 0));
            if (turbineEntity instanceof GasTurbineBlockEntity turbine) {
                turbine.fluidHandler(null).fill(ModFluids.HYDROGEN.get(), 16_000, false);
            }

            // The RTG at x 220 gets a strontium heat source. The betavoltaic cell at x 217 gets
            // 1000 tritium.
            place(level, row.offset(20, 0, 0), ModPower.RTG.get());
            BlockEntity rtgEntity = level.getBlockEntity(row.offset(20, 0, 0));
            if (rtgEntity instanceof RtgBlockEntity rtg) {
                rtg.fuelSlots().set(0, new ItemStack(ModPower.STRONTIUM_HEAT_SOURCE.get()));
            }

            place(level, row.offset(17, 0, 0), ModPower.BETAVOLTAIC_CELL.get());
            BlockEntity betavoltaicEntity = level.getBlockEntity(row.offset(17, 0, 0));
            if (betavoltaicEntity instanceof BetavoltaicBlockEntity beta) {
                beta.fluidHandler(null).fill(ModFluids.TRITIUM.get(), 1_000, false);
            }
        });
    }

    /**
     * Machines placed through this overload face north, and blocks without a facing keep their
     * default state.
     */
    private static void place(ServerLevel level, BlockPos pos, Block block) {
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(MachineBlock.FACING)) {
            state = state.setValue(MachineBlock.FACING, Direction.NORTH);
        }
        level.setBlock(pos, state, 3);
    }

    /**
     * A blueprint projector showing a PWR with its bottom layers built and a few stray cobblestones
     * above, and a chest of building materials beside it.
     */
    private static void projectorRig(Minecraft minecraft) {
        // Clears chat and shows the GUI for the hologram and menu shots.
        minecraft.gui.getChat().clearMessages(false);
        minecraft.options.hideGui = false;
        onServer(minecraft, player -> {
            ServerLevel level = player.serverLevel();
            // The projector faces north at (40, -60, 140), with the chest directly to its west.
            level.setBlock(
                    PROJECTOR_SITE,
                    ModProjector.BLUEPRINT_PROJECTOR.get()
                            .defaultBlockState()
                            .setValue(MachineBlock.FACING, Direction.NORTH),
                    3);
            level.setBlock(PROJECTOR_SITE.west(), Blocks.CHEST.defaultBlockState(), 3);
            BlockEntity chestEntity = level.getBlockEntity(PROJECTOR_SITE.west());
            if (chestEntity instanceof ChestBlockEntity chest) {
                // Chest slot 0 gets 64 reinforced concrete and slot 1 gets 40 steel siding.
                chest.setItem(0, new ItemStack(ModIndustrial.REINFORCED_CONCRETE.get(), 64));
                chest.setItem(1, new ItemStack(ModIndustrial.STEEL_SIDING.get(), 40));
            }
            BlockEntity blockEntity = level.getBlockEntity(PROJECTOR_SITE);
            if (blockEntity instanceof BlueprintProjectorBlockEntity projector) {
                // A PWR drawing is put in the projector and the projection is read back at once.
                // When it is null, nothing is built.
                projector.setDrawing(new ItemStack(ModBlueprints.item("pwr")));
                Projection plan = projector.projection();
                if (plan != null) {
                    for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
                        // Every planned block at or below y -59, the bottom two layers, is placed
                        // as drawn.
                        if (entry.getKey().getY() <= FLOOR + 1) {
                            level.setBlock(entry.getKey(), entry.getValue(), 3);
                        }
                    }
                    // Every 23rd block of the next layer gets the wrong block.
                    int stray = 0;
                    for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
                        // stray counts only entries on y -58, because && skips the increment for
                        // the others. The first such entry and every 23rd after it (counts 0, 23,
                        // 46) get cobblestone, in the map's iteration order.
                        if (entry.getKey().getY() == FLOOR + 2 && stray++ % 23 == 0) {
                            level.setBlock(entry.getKey(), Blocks.COBBLESTONE.defaultBlockState(), 3);
                        }
                    }
                }
            }
            // The player holds concrete in slot 0, and the off-hand is emptied.
            player.getInventory().setItem(0, new ItemStack(ModIndustrial.REINFORCED_CONCRETE.get(), 64));
            player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        });
        selectHotbarSlot(minecraft, 0);
    }

    /**
     * A structure projector in the off-hand set to a large turbine, with the bottom layer of the
     * projection already built and turbine blades in the hotbar.
     */
    private static void handProjectorRig(Minecraft minecraft) {
        onServer(minecraft, player -> {
            ItemStack projector = new ItemStack(ModTools.STRUCTURE_PROJECTOR.get());
            // The anchor is 30 blocks east of the projector site, at (70, -60, 140), where the
            // projector_hand hover looks down.
            BlockPos anchor = PROJECTOR_SITE.offset(30, 0, 0);
            ItemData.update(projector, data -> {
                // Library lists the single blueprint name as a string tag, alongside the selected
                // Blueprint, the packed Anchor and Facing. Unlike showProjector, no Layer key is
                // written.
                ListTag library = new ListTag();
                library.add(StringTag.valueOf("large_turbine"));
                data.put("Library", library);
                data.putString("Blueprint", "large_turbine");
                data.putLong("Anchor", anchor.asLong());
                data.putInt("Facing", Direction.SOUTH.get2DDataValue());
            });
            player.setItemSlot(EquipmentSlot.OFFHAND, projector);
            player.getInventory().setItem(0, new ItemStack(ModTurbine.BLADE.get(), 12));

            // The projection is computed from the item's data, and only its blocks at y -60, the
            // bottom layer, are placed.
            Projection plan = StructureProjectorItem.projection(projector);
            if (plan != null) {
                for (Map.Entry<BlockPos, BlockState> entry : plan.blocks().entrySet()) {
                    if (entry.getKey().getY() == FLOOR) {
                        player.serverLevel().setBlock(entry.getKey(), entry.getValue(), 3);
                    }
                }
            }
        });
        selectHotbarSlot(minecraft, 0);
    }

    /** The controller of the graphite pile built from the goggles site, facing south. */
    private static BlockPos gogglesPileFront() {
        // Anchors two blocks south of the site and converts the pile controller through the
        // south-facing origin, the same steps commandPwrController takes for the PWR.
        BlockPos anchor = GOGGLES_SITE.relative(Direction.SOUTH, 2);
        Blueprint pile = GraphitePile.BLUEPRINT;
        return Blueprint.toWorld(
                pile.controller(), pile.origin(anchor, Direction.SOUTH), Direction.SOUTH);
    }

    private static void lookAt(Minecraft minecraft, BlockPos target) {
        onServer(minecraft, player -> {
            // The offsets run from the player's feet horizontally, and from the eyes vertically,
            // to the block's centre, using the server-side player's position.
            double dx = target.getX() + 0.5 - player.getX();
            double dy = target.getY() + 0.5 - player.getEyeY();
            double dz = target.getZ() + 0.5 - player.getZ();
            // Yaw follows the game's convention that 0 faces south. A target due east (dx 1, dz 0)
            // gives atan2(-1, 0), which is -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            // Pitch is negative for targets above: a centre one block up and one block away
            // horizontally gives -45.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
            // Teleporting to the player's own position applies the new angles without moving the
            // player.
            player.teleportTo(player.serverLevel(), player.getX(), player.getY(), player.getZ(), yaw, pitch);
        });
    }

    private static void command(Minecraft minecraft, String command) {
        // Runs as the player at permission level 4, so operator-only commands work whatever the
        // world's cheat setting.
        onServer(minecraft, player -> player.getServer()
                .getCommands()
                .performPrefixedCommand(player.createCommandSourceStack().withPermission(4), command));
    }

    /** Where {@code /criticality build pwr} lands from the command site, facing south. */
    private static BlockPos commandPwrController() {
        // Anchors two blocks south of the command site and converts the blueprint's controller
        // through the south-facing origin.
        BlockPos anchor = COMMAND_SITE.relative(Direction.SOUTH, 2);
        return Blueprint.toWorld(
                PressurizedWaterReactor.BLUEPRINT.controller(),
                PressurizedWaterReactor.BLUEPRINT.origin(anchor, Direction.SOUTH),
                Direction.SOUTH);
    }

    private static void place(ServerLevel level, int x, int y, int z, Block block) {
        // Unlike the BlockPos overload, this one always uses the default state, so machines placed
        // with it keep their default facing.
        level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
    }

    private static void fillTank(ServerLevel level, BlockPos pos, Fluid fluid, int amount) {
        // Any block at pos is replaced by a new tank before filling. startChemistry passes no
        // fluid and 0 to get a bare tank.
        level.setBlock(pos, ModMachines.FLUID_TANK.get().defaultBlockState(), 3);
        if (level.getBlockEntity(pos) instanceof FluidTankBlockEntity tank) {
            tank.tank().fill(fluid, amount, false);
        }
    }

    private static void hover(Minecraft minecraft, double x, double y, double z, float yaw, float pitch) {
        onServer(minecraft, player -> {
            // onUpdateAbilities sends the changed flying flag to the client, so the player stays
            // in the air where it is teleported.
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            player.teleportTo(player.serverLevel(), x, y, z, yaw, pitch);
        });
    }

    private static void land(Minecraft minecraft, double x, double y, double z, float yaw, float pitch) {
        onServer(minecraft, player -> {
            // Clearing flying lets the player fall to the floor if it is teleported above it.
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            player.teleportTo(player.serverLevel(), x, y, z, yaw, pitch);
        });
    }

    private static void teleport(Minecraft minecraft, double x, double y, double z, float yaw, float pitch) {
        // Keeps whatever flying state the last hover or land left.
        onServer(minecraft, player -> player.teleportTo(player.serverLevel(), x, y, z, yaw, pitch));
    }

    private static void openMenu(Minecraft minecraft, BlockPos pos) {
        onServer(minecraft, player -> {
            BlockEntity blockEntity = player.serverLevel().getBlockEntity(pos);
            // Only a MachineBlockEntity gets a menu, with a writer that puts the block position
            // into the extra data. Anything else is skipped silently, and the following screenshot
            // shows just the world.
            if (blockEntity instanceof MachineBlockEntity machine) {
                Menus.open(player, machine, buf -> buf.writeBlockPos(pos));
            }
        });
    }

    private static void closeMenu(Minecraft minecraft) {
        // Runs on the client at once, unlike openMenu.
        minecraft.player.closeContainer();
    }

    private static void screenshot(Minecraft minecraft, String name) {
        // Saved under the game directory's screenshots folder with a criticality_ prefix and a
        // .png suffix. The callback logs the game's result message.
        Screenshot.grab(
                minecraft.gameDirectory,
                "criticality_" + name + ".png",
                minecraft.getMainRenderTarget(),
                message -> Criticality.LOG.info("[autotest] {}", message.getString()));
    }
}
