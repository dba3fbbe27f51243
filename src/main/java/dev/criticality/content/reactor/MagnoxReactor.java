/*
 * Defines the Magnox reactor as static constants: the core physics parameters, the registered
 * blocks and items, a ReactorType assembled from them, the controller block entity type and a
 * 21x20x21 blueprint. Fields initialise in textual order when the class loads, which is why
 * bootstrap() exists. The design feeds the type. The type and a high-pressure SteamGeneratorSink
 * feed every controller block entity. The blueprint places the same blocks that the type names as
 * casing, parts and columns. Suppliers read later fields only when they run, so forward references
 * such as CONTROLLER to CONTROLLER_TYPE resolve.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorDesign;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.core.thermo.SinglePhaseFluid;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.FuelElementItem;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The Magnox gas-graphite reactor: its design parameters, blocks, items,
 * reactor type, controller block entity and the blueprint of the plant.
 *
 * <p>The primary loop is carbon dioxide gas moderated by a graphite stack;
 * heat leaves through high-pressure steam generators, and the reactor can be
 * refuelled online.
 */
public final class MagnoxReactor {

  /** Carbon dioxide coolant. */
  public static final Coolant CARBON_DIOXIDE =
      Coolant.of(SinglePhaseFluid.CARBON_DIOXIDE);

  /** The kinetics and thermal parameters of the Magnox core. */
  public static final ReactorDesign DESIGN =
      ReactorDesign.builder("magnox")
          .loop(LoopKind.GAS)
          .coolant(MagnoxReactor.CARBON_DIOXIDE)
          .generationTime(1e-3)
          .neutronSource(1e-7)
          .fuelReactivity(0.058)
          .burnupReactivityLoss(0.011)
          .leakageWorth(0.130)
          .rodWorth(0.30)
          .rodDriveSpeed(1.0 / 300.0)
          .rodScramSpeed(1.0 / 6.0)
          .dopplerCoefficient(-1.0e-5)
          .moderatorCoefficient(2.2e-5)
          .coolantCoefficient(-1.5e-6)
          .voidCoefficient(0.0)
          .referenceTemperatures(700.0, 620.0, 620.0)
          .xenon(0.018, 3.8)
          .samarium(0.006, 0.33)
          .shape(3.5, 0.32, 4.0)
          .powerPerFuelBlock(90_000.0)
          .fuelThermal(6.0, 150.0)
          .coolantFlow(110.0, 1.0)
          .nominalInletTemperature(Units.fromCelsius(294.0))
          .flowSensitivity(0.8)
          .moderator(0.060, 900.0, 60.0)
          .graphite(0.004, 150.0,
              Units.fromCelsius(250.0), Units.fromCelsius(650.0))
          .loopTransitTime(6.0)
          .naturalCirculation(0.10)
          .pumps(12.0, 40.0)
          .pressures(2.0e6, 2.3e6, 2.8e6)
          .limits(1405.0, 923.0, 2.0)
          .claddingFailureTime(6.0)
          .fuelLifetime(4320.0)
          .freshFissionFractions(ReactorDesign.Builder.fractions(
              0.89, 0.0, 0.0, 0.0, 0.11))
          .spentFissionFractions(ReactorDesign.Builder.fractions(
              0.25, 0.0, 0.55, 0.06, 0.14)).build();

  // --- blocks --------------------------------------------------------

  public static final RegEntry<StructureBlock> PRESSURE_VESSEL =
      ModReactors.block("magnox_pressure_vessel",
          () -> new StructureBlock(steel(),
              "block.criticality.magnox_pressure_vessel.tooltip"));

  /**
   * Fuel column of the type, and the block placed for every 'F' cell of LATTICE.
   */
  public static final RegEntry<StructureBlock> FUEL_CHANNEL =
      ModReactors.block("magnox_fuel_channel",
          () -> new StructureBlock(steel(),
              "block.criticality.magnox_fuel_channel.tooltip"));

  /**
   * Moderator column of the type, and the block placed for every 'M' cell of LATTICE.
   */
  public static final RegEntry<StructureBlock> GRAPHITE_MODERATOR =
      ModReactors.block("graphite_moderator",
          () -> new StructureBlock(steel(),
              "block.criticality.graphite_moderator.tooltip"));

  /**
   * Rod column of the type. Each digit cell of LATTICE places this block with its BANK property
   * set to that digit.
   */
  public static final RegEntry<ControlRodBlock> CONTROL_ROD =
      ModReactors.block("magnox_control_rod",
          () -> new ControlRodBlock(steel(),
              "block.criticality.magnox_control_rod.tooltip"));

  /**
   * Registered as the STEEL_GENERATOR part of the type. The blueprint places it in a six-high
   * strip in the middle of each vessel wall and as the filling of the four towers.
   */
  public static final RegEntry<StructureBlock> BOILER =
      ModReactors.block("magnox_boiler",
          () -> new StructureBlock(steel(),
              "block.criticality.magnox_boiler.tooltip"));

  /**
   * Registered as the PUMP part of the type. The blueprint places six of them at y=3, three on
   * each of the x=4 and x=16 walls.
   */
  public static final RegEntry<StructureBlock> GAS_CIRCULATOR =
      ModReactors.block("gas_circulator",
          () -> new StructureBlock(steel(),
              "block.criticality.gas_circulator.tooltip"));

  /**
   * Registered as the FUELLING_MACHINE part of the type. The blueprint places four on the vessel
   * lid, two blocks out from the access port in each direction.
   */
  public static final RegEntry<StructureBlock> CHARGE_MACHINE =
      ModReactors.block("charge_machine",
          () -> new StructureBlock(steel(),
              "block.criticality.charge_machine.tooltip"));

  /**
   * CONTROLLER_TYPE is declared further down and itself refers back to CONTROLLER. Wrapping it in
   * a lambda defers the read until the block asks for it, so it is not read while this field
   * initialises.
   */
  public static final RegEntry<StructureControllerBlock> CONTROLLER =
      ModReactors.block("magnox_controller",
          () -> new StructureControllerBlock(steel(),
              () -> MagnoxReactor.CONTROLLER_TYPE.get()));

  // --- items ---------------------------------------------------------

  public static final RegEntry<net.minecraft.world.item.Item> SPENT_FUEL =
      ModReactors.item("spent_magnox_fuel", () -> new net.minecraft.world.item.Item(
          new net.minecraft.world.item.Item.Properties().stacksTo(16)));

  /**
   * The spent form links this element to the SPENT_FUEL entry declared just above. Both stack to
   * 16.
   */
  public static final RegEntry<FuelElementItem> FUEL_ELEMENT =
      ModReactors.item("magnox_fuel_element",
          () -> new FuelElementItem(
              new net.minecraft.world.item.Item.Properties().stacksTo(16),
              0.71).spentForm(MagnoxReactor.SPENT_FUEL));

  public static final RegEntry<net.minecraft.world.item.Item> PLUTONIUM =
      ModReactors.item("plutonium_ingot", () -> new net.minecraft.world.item.Item(
          new net.minecraft.world.item.Item.Properties()));

  // --- the type ------------------------------------------------------

  public static final ReactorType TYPE = ReactorType.builder("magnox", MagnoxReactor.DESIGN)
      .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.HIGH_PRESSURE)
      .size(9, 10, 15, 22)
      .casing(MagnoxReactor.PRESSURE_VESSEL)
      .controller(MagnoxReactor.CONTROLLER)
      // The gas loop: boilers raise steam, circulators drive the gas, the
      // charge machine refuels the channels.
      .part(MagnoxReactor.BOILER, ReactorType.Part.STEAM_GENERATOR, true)
      .part(MagnoxReactor.GAS_CIRCULATOR, ReactorType.Part.PUMP, true)
      .part(MagnoxReactor.CHARGE_MACHINE, ReactorType.Part.FUELLING_MACHINE, true)
      .part(PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP,
          ReactorType.Part.AUXILIARY_FEEDWATER, false)
      .column(MagnoxReactor.FUEL_CHANNEL, ColumnKind.FUEL)
      .column(MagnoxReactor.CONTROL_ROD, ColumnKind.ROD)
      .column(MagnoxReactor.GRAPHITE_MODERATOR, ColumnKind.MODERATOR)
      .air(null)
      .fuelElements(MagnoxReactor.FUEL_ELEMENT)
      .onlineRefuelling()
      .build();

  // --- the controller ------------------------------------------------

  public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>>
      CONTROLLER_TYPE = ModBlockEntities.register("magnox_controller",
          (pos, state) -> new ReactorControllerBlockEntity(
              MagnoxReactor.CONTROLLER_TYPE.get(), pos, state, MagnoxReactor.TYPE,
              new SteamGeneratorSink(
                  SteamGrade.HIGH_PRESSURE,
                  SteamGeneratorSink.Loop.gas())),
          MagnoxReactor.CONTROLLER);

  // --- the blueprint --------------------------------------------------

  // 11x11 core lattice. F = fuel channel, M = graphite,
  // digit = control-rod bank.
  public static final String[] LATTICE = {
      "MMMFFFFFMMM",
      "MMF0FFF0FMM",
      "MF2FF1FF2FM",
      "FFF1FFF1FFF",
      "FFFFF0FFFFF",
      "F0F1F2F1F0F",
      "FFFFF0FFFFF",
      "FFF1FFF1FFF",
      "MF2FF1FF2FM",
      "MMF0FFF0FMM",
      "MMMFFFFFMMM"
  };

  /**
   * The lattice is 11 strings of 11 characters.
   */
  private static final int WIDTH = 11;   // matches LATTICE

  /**
   * Core columns are 16 blocks tall. Starting at Y0=2 they fill y 2..17, which is exactly the
   * vessel interior between Y_BOTTOM=1 and Y_TOP=18.
   */
  private static final int HEIGHT = 16;
  /**
   * The shell spans x and z 4..16, 13 blocks wide. Its interior 5..15 is 11 wide, matching WIDTH
   * with X0=Z0=5.
   */
  private static final int V0 = 4, V1 = 16;       // vessel x/z
  /**
   * Bottom and lid layers of the vessel shell. The lid at y=18 also carries the charge machines
   * and the access port.
   */
  private static final int Y_BOTTOM = 1, Y_TOP = 18;
  /**
   * Origin of the core lattice. Lattice column c maps to x=5+c and row r to z=5+r, so column 10
   * lands on x=15, the last interior cell.
   */
  private static final int X0 = 5, Y0 = 2, Z0 = 5;
  /**
   * Centre of both the 21-wide layout and the vessel, (4+16)/2 = 10. It is used for the boilers,
   * the lid ports and the charge machines.
   */
  private static final int MID = 10;
  /**
   * Top of the boiler box in each tower. The tower rings and the catwalk sit above it at y 18 and
   * 19.
   */
  private static final int TOWER_TOP = 17;

  /**
   * The layout is 21 wide, 20 high and 21 deep, so placements use x and z 0..20 and y 0..19. The
   * tower catwalks and siding reach y=19.
   */
  public static final Blueprint BLUEPRINT = Blueprints.register(
      new Blueprint("magnox", 21, 20, 21, layout -> {
        // Block states are looked up inside the lambda, so the registry entries are read when the
        // layout is built, not when the class loads.
        BlockState vessel = MagnoxReactor.PRESSURE_VESSEL.get().defaultBlockState();
        BlockState concrete =
            ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        BlockState hazard =
            ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        BlockState catwalk = ModIndustrial.CATWALK.get().defaultBlockState();
        BlockState boiler = MagnoxReactor.BOILER.get().defaultBlockState();
        BlockState pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();

        // Ground slab with a hazard-striped rim.
        for (int x = 0; x <= 20; x++) {
          for (int z = 0; z <= 20; z++) {
            // Only the outermost cells get hazard concrete. For example (0,0,7) is rim and (1,0,7)
            // is plain reinforced concrete.
            boolean rim = x == 0 || x == 20 || z == 0 || z == 20;
            layout.place(x, 0, z, rim ? hazard : concrete);
          }
        }
        // Hazard ring around the vessel footprint.
        for (int i = 3; i <= 17; i++) {
          // This ring at x or z = 3 and 17 lies one block outside the vessel footprint 4..16. Its
          // corners are placed twice with the same state.
          layout.place(i, 0, 3, hazard);
          layout.place(i, 0, 17, hazard);
          layout.place(3, 0, i, hazard);
          layout.place(17, 0, i, hazard);
        }
        // Hollow pressure vessel shell.
        for (int x = V0; x <= V1; x++) {
          for (int y = Y_BOTTOM; y <= Y_TOP; y++) {
            for (int z = V0; z <= V1; z++) {
              // A cell belongs to the shell when any coordinate sits on a bound. For example
              // (10,10,4) is shell because z==V0, while (10,10,10) is skipped and left for the
              // lattice.
              boolean shell = x == V0 || x == V1 || y == Y_BOTTOM || y == Y_TOP || z == V0 || z == V1;
              if (shell) {
                layout.place(x, y, z, vessel);
              }
            }
          }
        }
        // Core columns from the lattice.
        BlockState channel = MagnoxReactor.FUEL_CHANNEL.get().defaultBlockState();
        BlockState graphite = MagnoxReactor.GRAPHITE_MODERATOR.get().defaultBlockState();
        // Both loops use WIDTH, so LATTICE must have at least 11 rows of at least 11 characters,
        // or charAt throws.
        for (int row = 0; row < WIDTH; row++) {
          for (int column = 0; column < WIDTH; column++) {
            char cell = MagnoxReactor.LATTICE[row].charAt(column);
            // Any character other than 'F' or 'M' is treated as a rod bank digit. For example row
            // 1, column 3 is '0', giving a rod in bank 0 at x=8, z=6. A non-digit would yield a
            // bank outside the digit range.
            BlockState state = cell == 'F' ? channel
                : cell == 'M' ? graphite
                : MagnoxReactor.CONTROL_ROD.get().defaultBlockState()
                    .setValue(ControlRodBlock.BANK, cell - '0');
            // Each lattice cell becomes a vertical column from y=2 to y=17.
            for (int y = 0; y < HEIGHT; y++) {
              layout.place(X0 + column, Y0 + y, Z0 + row, state);
            }
          }
        }
        // Boilers in the middle of each vessel wall.
        for (int y = 8; y <= 13; y++) {
          // Boilers go at y 8..13 on cells the shell loop already filled, one strip per wall
          // centred on MID.
          layout.place(MID, y, V0, boiler);
          layout.place(MID, y, V1, boiler);
          layout.place(V0, y, MID, boiler);
          layout.place(V1, y, MID, boiler);
        }
        BlockState circulator = MagnoxReactor.GAS_CIRCULATOR.get().defaultBlockState();
        for (int z : new int[]{7, 10, 13}) {
          // x=4 and x=16 are the west and east vessel walls. These six cells at y=3 are shell
          // positions.
          layout.place(4, 3, z, circulator);
          layout.place(16, 3, z, circulator);
        }
        // Charge machines on the lid around the central access port.
        BlockState charge = MagnoxReactor.CHARGE_MACHINE.get().defaultBlockState();
        for (int offset : new int[]{-2, 2}) {
          // Offsets -2 and 2 give (8,18,10), (12,18,10), (10,18,8) and (10,18,12).
          layout.place(MID + offset, Y_TOP, MID, charge);
          layout.place(MID, Y_TOP, MID + offset, charge);
        }
        // The access port takes the lid centre (10,18,10), between the four charge machines.
        layout.place(MID, Y_TOP, MID, ModStructures.ACCESS_PORT.get().defaultBlockState());
        BlockState fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
        // Same fluid port block with OUTPUT set, so the blueprint distinguishes outlet from inlet
        // by block state.
        BlockState outputPort = fluidPort.setValue(StructurePortBlock.OUTPUT, true);
        for (int z : new int[]{7, 13}) {
          // Outlets sit on the x=16 wall and inlets on the x=4 wall, both at y=5 and z 7 and 13.
          layout.place(16, 5, z, outputPort);
          layout.place(4, 5, z, fluidPort);
        }
        // The z=4 wall carries a second fluid inlet at x=8, the energy port at x=12, and the
        // controller low at (7,2,4).
        layout.place(8, 5, 4, fluidPort);
        layout.place(12, 5, 4, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(7, 2, 4, MagnoxReactor.CONTROLLER.get().defaultBlockState());
        BlockState siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
        BlockState girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        // Four boiler towers, one on each side of the vessel.
        for (int[] tower : new int[][]{{9, 0}, {9, 18}, {0, 9}, {18, 9}}) {
          // Each tower covers a 3x3 footprint from (x0,z0) to (x0+2,z0+2), centred on MID along
          // the vessel side. For example {9,0} spans x 9..11, z 0..2.
          int x0 = tower[0];
          int z0 = tower[1];
          Buildings.box(layout, x0, 1, z0, x0 + 2, TOWER_TOP, z0 + 2, boiler);
          // The concrete base covers y 1..2 of the footprint after the boiler box has covered y
          // 1..17.
          Buildings.box(layout, x0, 1, z0, x0 + 2, 2, z0 + 2, concrete);
          Buildings.ring(layout, x0, z0, x0 + 2, z0 + 2, 3, hazard);
          Buildings.ring(layout, x0, z0, x0 + 2, z0 + 2, 18, girder);
          Buildings.slab(layout, x0, z0, x0 + 2, z0 + 2, 19, catwalk);
          // The centre cell at y 18 and 19 gets siding, placed after the girder ring and the
          // catwalk slab on those layers.
          layout.place(x0 + 1, 18, z0 + 1, siding);
          layout.place(x0 + 1, 19, z0 + 1, siding);
        }
        // Ducting between the vessel and the towers, low and high.
        for (int y0 : new int[]{3, 14}) {
          // Ducts fill the one-block gap at x or z = 3 and 17 between the vessel wall and the
          // tower. They are 3 wide (i 9..11) and 2 high, at y 3..4 for the low duct and y 14..15
          // for the high duct.
          for (int i = 9; i <= 11; i++) {
            for (int y = y0; y <= y0 + 1; y++) {
              layout.place(i, y, 3, siding);
              layout.place(i, y, 17, siding);
              layout.place(3, y, i, siding);
              layout.place(17, y, i, siding);
            }
          }
          // A single pipe tops each duct at its middle, at y=5 for the low duct and y=16 for the
          // high duct.
          layout.place(10, y0 + 2, 3, pipe);
          layout.place(10, y0 + 2, 17, pipe);
          layout.place(3, y0 + 2, 10, pipe);
          layout.place(17, y0 + 2, 10, pipe);
        }
        // The girder ring at y=17 and the catwalk at y=18 both follow the x/z 3..17 outline used
        // by the ground hazard ring.
        Buildings.ring(layout, 3, 3, 17, 17, 17, girder);
        Buildings.ring(layout, 3, 3, 17, 17, 18, catwalk);
      }));

  /**
   * Holds only static members and is never instantiated.
   */
  private MagnoxReactor() {
  }

  /**
   * Builds a new Properties on each call, so every block here gets its own gray metal settings:
   * hardness 5.0, blast resistance 12.0, and drops only with the correct tool.
   */
  private static BlockBehaviour.Properties steel() {
    return BlockBehaviour.Properties.of()
        .mapColor(MapColor.COLOR_GRAY)
        .requiresCorrectToolForDrops()
        .strength(5.0f, 12.0f)
        .sound(SoundType.METAL);
  }

  /** Loads the class so its registrations run. */
  public static void bootstrap() {
  }
}
