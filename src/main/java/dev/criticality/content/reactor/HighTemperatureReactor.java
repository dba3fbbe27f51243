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

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The high-temperature gas-cooled reactor: its design, blocks, reactor type and
 * blueprint in one place.
 */
public final class HighTemperatureReactor {

  /** The helium coolant. */
  public static final Coolant HELIUM = Coolant.of(SinglePhaseFluid.HELIUM);

  /** The reactor's neutronics and thermal hydraulics. */
  public static final ReactorDesign DESIGN = ReactorDesign.builder("htgr")
      .loop(LoopKind.GAS)
      .coolant(HELIUM)
      .generationTime(0.9e-3)
      .neutronSource(1e-7)
      .fuelReactivity(0.07)
      .burnupReactivityLoss(0.04)
      .leakageWorth(0.12)
      .rodWorth(0.55)
      .rodDriveSpeed(0.005)
      .rodScramSpeed(0.125)
      .dopplerCoefficient(-3.5e-5)
      .moderatorCoefficient(-1.0e-5)
      .coolantCoefficient(0.0)
      .voidCoefficient(0.0)
      .referenceTemperatures(1_100.0, 820.0, 770.0)
      .xenon(0.025, 4.0)
      .samarium(0.006, 0.33)
      .shape(2.0, 0.5, 4.0)
      .powerPerFuelBlock(200_000.0)
      .fuelThermal(30.0, 200.0)
      .coolantFlow(500.0, 1.5)
      .nominalInletTemperature(Units.fromCelsius(250.0))
      .flowSensitivity(0.8)
      .moderator(0.03, 300.0, 50.0)
      .loopTransitTime(4.0)
      .naturalCirculation(0.02)
      .pumps(10.0, 30.0)
      .pressures(7.0e6, 7.6e6, 8.6e6)
      .limits(Units.fromCelsius(2_100.0), Units.fromCelsius(1_600.0), 2.0)
      .claddingFailureTime(600.0)
      .claddingPosition(0.9)
      .passiveCooling(0.012, Units.fromCelsius(40.0))
      .graphite(0.0, 0.0, 0.0, Units.fromCelsius(700.0))
      .ceramicFuel()
      .fuelLifetime(14_400.0)
      .build();

  /** The steel pressure-vessel wall. */
  public static final RegEntry<StructureBlock> PRESSURE_VESSEL = ModReactors.block(
      "htgr_pressure_vessel",
      () -> new StructureBlock(steel(), "block.criticality.htgr_pressure_vessel.tooltip"));

  /** A fuel column of the pebble bed. */
  public static final RegEntry<StructureBlock> PEBBLE_BED = ModReactors.block(
      "pebble_bed",
      () -> new StructureBlock(graphite(), "block.criticality.pebble_bed.tooltip"));

  /** A graphite reflector column. */
  public static final RegEntry<StructureBlock> GRAPHITE_REFLECTOR = ModReactors.block(
      "graphite_reflector",
      () -> new StructureBlock(graphite(), "block.criticality.graphite_reflector.tooltip"));

  /** A control-rod column; its bank is a block-state property set by the lattice. */
  public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block(
      "htgr_control_rod",
      () -> new ControlRodBlock(graphite(), "block.criticality.htgr_control_rod.tooltip"));

  /** A steam-generator block. */
  public static final RegEntry<StructureBlock> STEAM_GENERATOR = ModReactors.block(
      "htgr_steam_generator",
      () -> new StructureBlock(steel(), "block.criticality.htgr_steam_generator.tooltip"));

  /** A helium circulator, the reactor's coolant pump. */
  public static final RegEntry<StructureBlock> HELIUM_CIRCULATOR = ModReactors.block(
      "helium_circulator",
      () -> new StructureBlock(steel(), "block.criticality.helium_circulator.tooltip"));

  /** The pebble-handling unit, the reactor's fuelling machine. */
  public static final RegEntry<StructureBlock> PEBBLE_HANDLING = ModReactors.block(
      "pebble_handling_unit",
      () -> new StructureBlock(steel(), "block.criticality.pebble_handling_unit.tooltip"));

  /** The structure controller. */
  public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block(
      "htgr_controller",
      () -> new StructureControllerBlock(steel(), () -> HighTemperatureReactor.CONTROLLER_TYPE.get()));

  /** A cassette of fuel pebbles. */
  public static final RegEntry<FuelElementItem> FUEL_PEBBLES = ModReactors.item(
      "htgr_fuel_pebbles",
      () -> new FuelElementItem(new Item.Properties().stacksTo(64), 8.5));

  /** The reactor type: cooling, size, casing, parts and column kinds. */
  public static final ReactorType TYPE = ReactorType.builder("htgr", DESIGN)
      .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
      .size(7, 14, 11, 24)
      .casing(PRESSURE_VESSEL)
      .controller(CONTROLLER)
      .part(STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
      .part(HELIUM_CIRCULATOR, ReactorType.Part.PUMP, true)
      .part(PEBBLE_HANDLING, ReactorType.Part.FUELLING_MACHINE, true)
      .part(PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP,
          ReactorType.Part.AUXILIARY_FEEDWATER, false)
      .column(PEBBLE_BED, ColumnKind.FUEL)
      .column(CONTROL_ROD, ColumnKind.ROD)
      .column(GRAPHITE_REFLECTOR, ColumnKind.REFLECTOR)
      .air(null)
      .fuelElements(FUEL_PEBBLES)
      .pebbleBed()
      .build();

  /**
   * The factory reads CONTROLLER_TYPE through get() only when a block entity is created, after
   * this field is assigned. Each controller gets its own once-through superheated sink on a helium
   * loop.
   */
  public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
      ModBlockEntities.register("htgr_controller",
          (pos, state) -> new ReactorControllerBlockEntity(HighTemperatureReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
              new SteamGeneratorSink(SteamGrade.SUPERHEATED, SteamGeneratorSink.Loop.helium()).onceThrough()),
          CONTROLLER);

  /**
   * The core lattice, seven rows of seven columns: {@code F} is fuel, {@code R}
   * reflector, and a digit a control rod of that bank.
   */
  public static final String[] LATTICE = {
      "R1R0R1R",
      "0RFFFR0",
      "RFFFFFR",
      "1FFFFF1",
      "RFFFFFR",
      "0RFFFR0",
      "R1R0R1R",
  };

  /**
   * The lattice is WIDTH by WIDTH, and WIDTH must equal the vessel's interior span, VX1 - VX0 - 1
   * = 7 and VZ1 - VZ0 - 1 = 7. Changing one without the other leaves columns in the wall or gaps
   * in the core.
   */
  private static final int WIDTH = 7;
  /**
   * Must equal Y_TOP - Y_BOTTOM - 1 = 18, so the columns fill y = 2..19 between the vessel's floor
   * and lid.
   */
  private static final int HEIGHT = 18; // height of each lattice column

  // The vessel's bounds, and the steam drum's beside it.
  private static final int VX0 = 3;  // VX0 + VX1 == 14
  private static final int VX1 = 11;
  private static final int VZ0 = 5;  // VZ0 + VZ1 == 18
  private static final int VZ1 = 13;
  private static final int Y_BOTTOM = 1;
  private static final int Y_TOP = 20;
  private static final int MID_X = 7;
  private static final int MID_Z = 9;
  /**
   * The drum spans x = 15..19, z = 7..11, so the plinth and ducts at x = 12..14 exactly bridge the
   * gap to the vessel wall at x = 11.
   */
  private static final int SX0 = 15;              // SX0 + SX1 == 34
  private static final int SX1 = 19;
  private static final int SZ0 = 7;
  private static final int SZ1 = 11;
  private static final int S_TOP = 17;
  private static final int HEAD = 21;     // lowest level of the hall cladding above the vessel
  private static final int HEAD_TOP = 23;
  private static final int ROOF = 25;

  /** The built structure: pad, vessel and core, steam drum, ducts, hall and stair tower. */
  public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("htgr", 22, 26, 18, layout -> {
    // Every coordinate below must stay inside the blueprint's 22 x 26 x 18 bounds: x 0..21, y
    // 0..25 and z 0..17. ROOF = 25 is the top layer.
    BlockState vessel = PRESSURE_VESSEL.get().defaultBlockState();
    BlockState concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
    BlockState hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
    BlockState catwalk = ModIndustrial.CATWALK.get().defaultBlockState();
    BlockState siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
    BlockState window = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
    BlockState pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
    BlockState girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
    BlockState light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
    BlockState forging = ModIndustrial.VESSEL_FORGING.get().defaultBlockState();
    BlockState duct = ModIndustrial.INSULATED_DUCT.get().defaultBlockState();
    BlockState pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();

    // The foundation pad, hazard-striped at its rim.
    for (int x = 0; x <= 21; x++) {
      // These loop bounds repeat the blueprint's x and z extents and must change with them.
      for (int z = 0; z <= 17; z++) {
        boolean edge = x == 0 || x == 21 || z == 0 || z == 17;
        layout.place(x, 0, z, edge ? hazard : concrete);
      }
    }
    // Hazard markings round the vessel's and the drum's footprints.
    Buildings.ring(layout, 2, 4, 12, 14, 0, hazard);
    Buildings.octagon(layout, 14, 6, 20, 12, 0, 2, hazard);

    // The vessel: a hollow box, Y_BOTTOM..Y_TOP, around the core.
    for (int x = VX0; x <= VX1; x++) {
      for (int y = Y_BOTTOM; y <= Y_TOP; y++) {
        for (int z = VZ0; z <= VZ1; z++) {
          // Only the six faces are placed, so the vessel is hollow. The core and the wall parts
          // placed later fill or replace cells of this box, so they must come after it.
          boolean wall = x == VX0 || x == VX1 || y == Y_BOTTOM || y == Y_TOP || z == VZ0 || z == VZ1;
          if (wall) {
            layout.place(x, y, z, vessel);
          }
        }
      }
    }

    // The core: one full-height column per lattice cell inside the vessel.
    BlockState pebbles = PEBBLE_BED.get().defaultBlockState();
    BlockState reflector = GRAPHITE_REFLECTOR.get().defaultBlockState();
    for (int row = 0; row < WIDTH; row++) {
      for (int column = 0; column < WIDTH; column++) {
        // Rows run along z and characters along x. Row 0 sits at z = VZ0 + 1 = 6 and column 0 at x
        // = VX0 + 1 = 4.
        char cell = LATTICE[row].charAt(column);
        BlockState state = cell == 'F' ? pebbles
            : cell == 'R' ? reflector
            : CONTROL_ROD.get().defaultBlockState().setValue(ControlRodBlock.BANK, cell - '0');
        for (int y = 0; y < HEIGHT; y++) {
          layout.place(VX0 + 1 + column, Y_BOTTOM + 1 + y, VZ0 + 1 + row, state);
        }
      }
    }

    // The steam generator, set into the vessel's +x wall near the bottom.
    BlockState generator = STEAM_GENERATOR.get().defaultBlockState();
    // These replace vessel wall blocks at x = VX1 over z = 7..11 and y = 2..6.
    for (int z = SZ0; z <= SZ1; z++) {
      for (int y = Y_BOTTOM + 1; y <= Y_BOTTOM + 5; y++) {
        layout.place(VX1, y, z, generator);
      }
    }

    // The helium circulators, in the same wall near the top.
    BlockState circulator = HELIUM_CIRCULATOR.get().defaultBlockState();
    // Two circulators sit one block either side of MID_Z, at z = 8 and 10, on y = 16..17.
    for (int y = S_TOP - 1; y <= S_TOP; y++) {
      layout.place(VX1, y, MID_Z - 1, circulator);
      layout.place(VX1, y, MID_Z + 1, circulator);
    }

    // Ports, pebble handling and the controller on the -z face; fluid ports on the
    // -x face fed by pipes; an access port in the head.
    BlockState fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
    BlockState accessPort = ModStructures.ACCESS_PORT.get().defaultBlockState();
    // MID_Z - 4 = 5 = VZ0, so these four blocks replace cells of the -z wall at y = 2. They sit at
    // x = 4, 5, 7 and 9.
    layout.place(4, Y_BOTTOM + 1, MID_Z - 4, accessPort);
    layout.place(5, Y_BOTTOM + 1, MID_Z - 4, PEBBLE_HANDLING.get().defaultBlockState());
    layout.place(MID_X, Y_BOTTOM + 1, MID_Z - 4, CONTROLLER.get().defaultBlockState());
    layout.place(9, Y_BOTTOM + 1, MID_Z - 4, ModStructures.ENERGY_PORT.get().defaultBlockState());
    // This is the only output port. Its pipe runs up from the pad at x = 10, z = 4 to y = 3,
    // alongside it.
    layout.place(VX1 - 1, Y_BOTTOM + 2, VZ0, fluidPort.setValue(StructurePortBlock.OUTPUT, true));
    Buildings.column(layout, VX1 - 1, VZ0 - 1, Y_BOTTOM, Y_BOTTOM + 2, pipe);
    // The two input ports replace -x wall cells at z = 7 and 11. Each has a pipe just outside at x
    // = 2.
    layout.place(VX0, Y_BOTTOM + 1, MID_Z - 2, fluidPort);
    layout.place(VX0, Y_BOTTOM + 1, MID_Z + 2, fluidPort);
    Buildings.column(layout, VX0 - 1, MID_Z - 2, Y_BOTTOM, Y_BOTTOM + 1, pipe);
    Buildings.column(layout, VX0 - 1, MID_Z + 2, Y_BOTTOM, Y_BOTTOM + 1, pipe);
    // This replaces the lid's centre cell, so the lid must be placed before it.
    layout.place(MID_X, Y_TOP, MID_Z, accessPort);

    // The forged steam drum beside the vessel, with a narrower domed top.
    for (int y = Y_BOTTOM; y <= S_TOP; y++) {
      // The drum body fills y = 1..17 with cut corners. Above it, a slab at y = 18 and a smaller
      // octagon at y = 19, one block narrower on each side, form the dome.
      Buildings.octagonSlab(layout, SX0, SZ0, SX1, SZ1, y, 1, forging);
    }
    Buildings.slab(layout, 16, SZ0 + 1, SX1 - 1, SZ1 - 1, S_TOP + 1, forging);
    Buildings.octagonSlab(layout, 16, SZ0 + 1, SX1 - 1, SZ1 - 1,
        S_TOP + 2, 1, forging);

    // Concrete plinth and ducts between vessel and drum, and an overhead duct.
    Buildings.box(layout, VX1 + 1, 1, SZ0 + 1, SX0 - 1, 2, SZ1 - 1, concrete);
    Buildings.box(layout, VX1 + 1, 3, SZ0 + 1, SX0 - 1, 5, SZ1 - 1, duct);
    // This is a single-block-wide overhead duct at z = 9, level with the circulators at y =
    // 16..17.
    Buildings.box(layout, VX1 + 1, S_TOP - 1, SZ0 + 2, SX0 - 1, S_TOP, SZ0 + 2, duct);

    // Duct columns at the vessel's corners, and a girder ring at mid-height.
    for (int x : new int[] {VX0 - 1, VX1 + 1}) {
      // SZ0 - 2 and SZ1 + 2 equal VZ0 and VZ1, so the columns line up with the vessel's z walls,
      // one block outside it in x.
      for (int z : new int[] {SZ0 - 2, SZ1 + 2}) {
        Buildings.column(layout, x, z, 1, ROOF, duct);
      }
    }
    // The ring is at y = 11, one block outside the vessel all round.
    Buildings.ring(layout, VX0 - 1, VZ0 - 1, VX1 + 1, VZ1 + 1,
        Y_BOTTOM + 10, girder);

    // The hall above the vessel: cladding, roof, bay light and a girder beam.
    Buildings.cladding(layout,
        VX0, VZ0, VX1, VZ1, HEAD, HEAD_TOP, 4, 22, 22, siding, pillar, window);
    Buildings.roof(layout,
        VX0, VZ0, VX1, VZ1, ROOF - 1, 4, girder, siding);
    // This sits one layer below the roof, centred over the vessel's access port.
    layout.place(MID_X, ROOF - 1, MID_Z, light);
    for (int x = VX0 + 1; x <= VX1 - 1; x++) {
      // This beam runs along z = 7 at HEAD_TOP, spanning the vessel's interior x range.
      layout.place(x, HEAD_TOP, MID_Z - 2, girder);
    }

    // The stair tower on the +z side, opened inside, with doorways at the bottom
    // and into the hall.
    Buildings.box(layout, VX0 + 2, 1, VZ1 + 1, VX0 + 6, ROOF - 1, VZ1 + 2, siding);
    // This opens the inner face, z = 14, from y = 2 to the hall level.
    Buildings.opening(layout, VX0 + 3, 2, VZ1 + 1, VX0 + 5, HEAD_TOP, VZ1 + 1);
    // SZ1 + 4 = 15 is the outer face, so this is the ground-level doorway at x = 7.
    Buildings.opening(layout, VX0 + 4, 1, SZ1 + 4, VX0 + 4, 2, SZ1 + 4);
    // SZ1 + 2 = VZ1 = 13, so this doorway at y = 21..22 leads from the tower into the hall above
    // the lid.
    Buildings.opening(layout, VX0 + 4, HEAD, SZ1 + 2,
        VX0 + 4, HEAD + 1, SZ1 + 2);
    // The tower's floor, its ladder and landings.
    Buildings.slab(layout, VX0 + 3, VZ1 + 1, VX0 + 5, VZ1 + 1,
        Y_BOTTOM, catwalk);
    // The ladder climbs y = 2..20 at x = 6, z = 14, facing south (+z).
    Buildings.column(layout, VX0 + 3, VZ1 + 1, Y_BOTTOM + 1, Y_TOP,
        Blocks.LADDER.defaultBlockState()
            .setValue(LadderBlock.FACING, Direction.SOUTH));
    // The landings are at y = 20 and y = 11. The lower one matches the girder ring's level.
    layout.place(MID_X, ROOF - 5, VZ1 + 1, catwalk);
    layout.place(MID_X + 1, Y_BOTTOM + 10, VZ1 + 1, catwalk);
    // Windows up the tower's outer face, every four blocks.
    for (int y = Y_BOTTOM + 3; y <= ROOF - 2; y += 4) {
      // The windows are at y = 4, 8, 12, 16 and 20 on the tower's outer face, z = 15.
      layout.place(MID_X, y, VZ1 + 2, window);
    }
  }));

  /**
   * This class only holds static registrations and is never instantiated.
   */
  private HighTemperatureReactor() {}

  /**
   * Each call builds a fresh Properties object, so blocks do not share one instance.
   */
  private static BlockBehaviour.Properties steel() {
    return BlockBehaviour.Properties.of()
        .mapColor(MapColor.COLOR_GRAY)
        .requiresCorrectToolForDrops()
        .strength(5.0F, 12.0F)
        .sound(SoundType.METAL);
  }

  private static BlockBehaviour.Properties graphite() {
    return BlockBehaviour.Properties.of()
        .mapColor(MapColor.COLOR_BLACK)
        .requiresCorrectToolForDrops()
        .strength(3.0F, 6.0F)
        .sound(SoundType.STONE);
  }

  /** Loads the class so its registrations run. */
  public static void bootstrap() {}
}
