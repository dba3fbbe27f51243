/*
 * Defines the CANDU reactor: its physics parameters, its blocks and fuel item, the reactor type
 * built from them, the controller block entity and the blueprint that lays out the whole plant.
 * Everything runs as static initialisation in declaration order: DESIGN feeds TYPE, TYPE and the
 * tritium constants are captured by the CONTROLLER_TYPE factory, and the lattice constants are
 * read when the blueprint lays itself out. CONTROLLER and CONTROLLER_TYPE refer to each other only
 * through deferred lambdas, so neither calls get() while the class initialises. Calling
 * bootstrap() is what triggers that initialisation.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.core.Units;
import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.reactor.ChannelBlock;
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
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * CANDU: pressurised heavy-water reactor, fuelled on-line. A calandria is pierced by fuel channels
 * running end to end — here along Z — and fuelling machines sit on both end faces. Tritium is
 * produced as a byproduct.
 */
public final class CanduReactor {
  /**
   * Holder of static members only, never instantiated.
   */
  private CanduReactor() {}

  /**
   * Temperature the moderator is cooled to.
   */
  public static final double MODERATOR_TEMPERATURE = Units.fromCelsius(45.0);

  /**
   * Built once at class initialisation and shared by TYPE. rodDriveSpeed(1 / 3e2) divides by a
   * double literal, so it yields about 0.00333 rather than the zero that integer division would
   * give; fuelLifetime(90.0 * 60.0) passes 5400.
   */
  public static final dev.criticality.core.reactor.ReactorDesign DESIGN =
      dev.criticality.core.reactor.ReactorDesign.builder("candu")
          .loop(dev.criticality.core.reactor.LoopKind.PRESSURIZED)
          .coolant(Coolant.HEAVY_WATER)
          .generationTime(0.9e-3)
          .neutronSource(1e-7)
          .fuelReactivity(0.067)
          .burnupReactivityLoss(1.2e-2)
          .leakageWorth(0.1)
          .rodWorth(0.28).rodDriveSpeed(1 / 3e2).rodScramSpeed(0.7)
          .dopplerCoefficient(-1.6e-5).moderatorCoefficient(1.5e-5)
          .coolantCoefficient(-1.0e-5).voidCoefficient(1.4e-2)
          .referenceTemperatures(750.0, Units.fromCelsius(60.0), 560.0)
          .xenon(2.8e-2, 3.8)
          .samarium(6.0e-3, 0.33)
          .shape(3.0, 0.30, 4.0)
          // Power per fuel block.
          .powerPerFuelBlock(130000.0).fuelThermal(6.0, 250.0).coolantFlow(33.0, 2.0)
          .nominalInletTemperature(Units.fromCelsius(294.0))
          .moderator(0.045, 240.0, 30.0).moderatorCooling(MODERATOR_TEMPERATURE)
          .loopTransitTime(6.0)
          .naturalCirculation(0.06).pumps(5.0, 25.0).pressures(1.30e7, 1.40e7, 1.65e7)
          .limits(3120.0, 1478.0, 3.0)
          .fuelLifetime(90.0 * 60.0)
          .build();

  /** Tritium output per gigajoule, and the tritium buffer capacity. */
  public static final double TRITIUM_PER_GIGAJOULE = 4.0;
  /**
   * Used only by the CONTROLLER_TYPE factory, which hands both tritium values to the
   * steam-generator sink's byproduct.
   */
  public static final int TRITIUM_CAPACITY = 16_000;

  /** The calandria vessel wall. */
  public static final RegEntry<StructureBlock> CALANDRIA_WALL = ModReactors.block("calandria_wall",
      () -> new StructureBlock(steel(), "block.criticality.calandria_wall.tooltip"));

  /** A fuel channel: a pressure tube inside its calandria tube. */
  public static final RegEntry<ChannelBlock> FUEL_CHANNEL =
      ModReactors.block("candu_fuel_channel", () -> new ChannelBlock(steel(),
          "block.criticality.candu_fuel_channel.tooltip"));

  /** An empty calandria tube — moderator only. */
  public static final RegEntry<StructureBlock> CALANDRIA_TUBE = ModReactors.block("calandria_tube",
      () -> new StructureBlock(steel(), "block.criticality.calandria_tube.tooltip"));

  /** A reactivity control unit. */
  public static final RegEntry<ControlRodBlock> REACTIVITY_UNIT =
      ModReactors.block("candu_reactivity_unit", () -> new ControlRodBlock(steel(),
          "block.criticality.candu_reactivity_unit.tooltip"));

  /** The carriage that mates with a channel end and swaps fuel while the reactor runs. */
  public static final RegEntry<StructureBlock> FUELLING_MACHINE = ModReactors.block("fuelling_machine",
      () -> new StructureBlock(steel(), "block.criticality.fuelling_machine.tooltip"));

  /**
   * The supplier is only invoked once the block exists. The qualified name
   * CanduReactor.CONTROLLER_TYPE keeps this reference to a field declared further down legal
   * inside a static initialiser.
   */
  public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("candu_controller",
      () -> new StructureControllerBlock(steel(), () -> CanduReactor.CONTROLLER_TYPE.get()));

  /** A CANDU natural-uranium fuel bundle. */
  public static final RegEntry<FuelElementItem> FUEL_BUNDLE = ModReactors.item("candu_fuel_bundle",
      () -> new FuelElementItem(new Item.Properties().stacksTo(16), 0.72));

  /**
   * The steam generator, pressurizer and both pumps are reused from PressurizedWaterReactor, and
   * the blueprint places those same blocks. The three column blocks match the lattice codes:
   * FUEL_CHANNEL for 'F', CALANDRIA_TUBE for 'M' and REACTIVITY_UNIT for a digit.
   */
  public static final ReactorType TYPE = ReactorType.builder("candu", DESIGN)
      .cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.HIGH_PRESSURE)
      .size(9, 7, 17, 15)
      // Channels run end to end along Z.
      .axis(Direction.Axis.Z).casing(CALANDRIA_WALL).controller(CONTROLLER)
      .part(PressurizedWaterReactor.STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
      .part(PressurizedWaterReactor.PRESSURIZER, ReactorType.Part.PRESSURIZER, true)
      .part(PressurizedWaterReactor.COOLANT_PUMP, ReactorType.Part.PUMP, true)
      .part(PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP, ReactorType.Part.AUXILIARY_FEEDWATER, false)
      .part(FUELLING_MACHINE, ReactorType.Part.FUELLING_MACHINE, true)
      .column(FUEL_CHANNEL, ColumnKind.FUEL).column(REACTIVITY_UNIT, ColumnKind.ROD)
      .column(CALANDRIA_TUBE, ColumnKind.MODERATOR).air(null).fuelElements(FUEL_BUNDLE)
      .onlineRefuelling().build();

  /**
   * The factory runs once per placed controller. Each controller gets its own new
   * SteamGeneratorSink on a heavy-water loop, at the same high-pressure steam grade TYPE declares,
   * with a tritium byproduct.
   */
  public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
      ModBlockEntities.register("candu_controller",
          (pos, state) -> new ReactorControllerBlockEntity(CanduReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
              new SteamGeneratorSink(SteamGrade.HIGH_PRESSURE, SteamGeneratorSink.Loop.heavy())
                  .byproduct(ModFluids.TRITIUM, TRITIUM_PER_GIGAJOULE, TRITIUM_CAPACITY)),
          CONTROLLER);

  /**
   * Lattice cross-section, top row first: F fuel channel, M moderator tube, a digit a reactivity
   * unit of that bank.
   */
  public static final String[] LATTICE = {"MMMFFFFFMMM", "MMF2F0F2FMM", "MF0F1F1F0FM",
      "F2FF1F1FF2F", "FF02F0F20FF", "F2FF1F1FF2F", "MF0F1F1F0FM", "MMF2F0F2FMM", "MMMFFFFFMMM"};

  /**
   * WIDTH must equal the length of every LATTICE string and ROWS the number of strings, or charAt
   * and the row index go out of range. CHANNEL is how many blocks each cell is extruded along Z.
   */
  private static final int WIDTH = 11, ROWS = 9, CHANNEL = 11;
  /**
   * With these offsets the lattice covers x 3–13, y 2–10 and z 4–14. That is exactly the interior
   * of the shell walls at x 2/14, y 1/11 and z 3/15, so every interior cell is filled.
   */
  private static final int X0 = 3, Y0 = 2, Z0 = 4;

  /** 17×18×19 — a containment round a calandria. */
  public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("candu", 17, 18, 19,
      layout -> {
        var wall = CALANDRIA_WALL.get().defaultBlockState();
        var concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        var hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        var catwalk = ModIndustrial.CATWALK.get().defaultBlockState();

        // --- the calandria shell ---------------------------------------------------------------
        for (int x = 2; x <= 14; x++)
          for (int y = 1; y <= 11; y++)
            for (int z = 3; z <= 15; z++)
              if (x == 2 || x == 14 || y == 1 || y == 11 || z == 3 || z == 15)
                layout.place(x, y, z, wall);

        // --- the lattice, running end to end --------------------------------------------------
        var channel = FUEL_CHANNEL.get().defaultBlockState();
        var tube = CALANDRIA_TUBE.get().defaultBlockState();
        // Row 0 is the top of the cross-section, so the row index is flipped into y. Row 0 lands
        // at y 10 and row 8 at y 2.
        for (int row = 0; row < ROWS; row++)
          for (int column = 0; column < WIDTH; column++) {
            // Any character other than 'F' or 'M' is read as a bank digit. cell - '0' turns '2'
            // into bank 2.
            char cell = LATTICE[row].charAt(column);
            var state = cell == 'F'
                ? channel
                : cell == 'M'
                    ? tube
                    : REACTIVITY_UNIT.get().defaultBlockState().setValue(ControlRodBlock.BANK,
                        cell - '0');
            // Each cell becomes a line of 11 blocks along Z. For example, row 0, column 3 ('F')
            // fills x 6, y 10, z 4–14 with fuel channel.
            for (int along = 0; along < CHANNEL; along++)
              layout.place(X0 + column, Y0 + ROWS - 1 - row, Z0 + along, state);
          }

        // --- steam generators high on the side walls; pumps low -------------------------------
        var generator = PressurizedWaterReactor.STEAM_GENERATOR.get().defaultBlockState();
        // Five generators per side, at z 5, 7, 9, 11 and 13, in the side-wall planes x 2 and x 14.
        for (int z = 5; z <= 13; z += 2) {
          layout.place(2, 9, z, generator);
          layout.place(14, 9, z, generator);
        }
        // a second row of generators beneath
        for (int z : new int[] {7, 11}) {
          // Two more per side at y 8 make fourteen steam generators in all.
          layout.place(2, 8, z, generator);
          layout.place(14, 8, z, generator);
        }
        var pump = PressurizedWaterReactor.COOLANT_PUMP.get().defaultBlockState();
        // Four coolant pumps, at y 2, z 7 and 11, on each side wall.
        for (int z : new int[] {7, 11}) {
          layout.place(2, 2, z, pump);
          layout.place(14, 2, z, pump);
        }
        // Each side wall's auxiliary feedwater pump sits at z 9, between that wall's two coolant
        // pumps.
        layout.place(2, 2, 9, PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP.get().defaultBlockState());
        layout.place(14, 2, 9, PressurizedWaterReactor.AUXILIARY_FEEDWATER_PUMP.get().defaultBlockState());
        // the pressuriser sits in the top of the calandria
        var pressurizer = PressurizedWaterReactor.PRESSURIZER.get().defaultBlockState();
        // x 8 is the centre of the shell's 2–14 span; the three pressurizers lie on its roof plane
        // y 11.
        for (int z : new int[] {7, 9, 11})
          layout.place(8, 11, z, pressurizer);

        // --- fuelling machines on both end faces ------------------------------------------------
        var machine = FUELLING_MACHINE.get().defaultBlockState();
        // Four machines at y 7 and, below, two at y 6 on each end face (z 3 and z 15), twelve in
        // all.
        for (int x : new int[] {5, 7, 9, 11}) {
          layout.place(x, 7, 3, machine);
          layout.place(x, 7, 15, machine);
        }
        for (int x : new int[] {6, 10}) {
          layout.place(x, 6, 3, machine);
          layout.place(x, 6, 15, machine);
        }

        // --- coolant ports on the side walls between the loop components -----------------------
        var fluidPort = ModStructures.FLUID_PORT.get().defaultBlockState();
        // Outputs sit on the east wall (x 14) and plain ports on the west wall (x 2). Their y 6
        // lies between the pumps at y 2 and the generators at y 8–9.
        layout.place(14, 6, 7, fluidPort.setValue(StructurePortBlock.OUTPUT, true));
        layout.place(14, 6, 11, fluidPort.setValue(StructurePortBlock.OUTPUT, true));
        layout.place(2, 6, 7, fluidPort);
        layout.place(2, 6, 11, fluidPort);
        layout.place(2, 4, 9, fluidPort);

        // The energy port, access port and controller share the front end face z 3 at y 4, with
        // the controller centred at x 8.
        layout.place(6, 4, 3, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(10, 4, 3, ModStructures.ACCESS_PORT.get().defaultBlockState());
        layout.place(8, 4, 3, CONTROLLER.get().defaultBlockState());

        // --- a floor, except under the calandria ----------------------------------------------
        for (int x = 0; x <= 16; x++)
          for (int z = 0; z <= 18; z++)
            if (!(x >= 2 && x <= 14 && z >= 3 && z <= 15)) layout.place(x, 0, z, concrete);

        // the containment: octagonal walls and a dome
        var girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        // A hazard band runs at y 3 round the octagon; the diagonal-face fill further down repeats
        // that choice.
        for (int y = 1; y <= 13; y++)
          Buildings.octagon(layout, 0, 0, 16, 18, y, 4, y == 3 ? hazard : concrete);
        Buildings.dome(layout, 0, 0, 16, 18, 14, 4, 4, concrete, ModIndustrial.REINFORCED_CONCRETE_SLAB
            .get().defaultBlockState());
        Buildings.opening(layout, 7, 1, 0, 9, 3, 0);
        Buildings.ring(layout, 6, 0, 10, 1, 4, hazard);

        // a girder ring, and a hazard sill round the calandria
        Buildings.octagon(layout, 0, 0, 16, 18, 12, 4, girder);
        // A hazard sill at y 1, one block outside the shell on every side.
        for (int x = 1; x <= 15; x++) {
          layout.place(x, 1, 2, hazard);
          layout.place(x, 1, 16, hazard);
        }
        for (int z = 2; z <= 16; z++) {
          layout.place(1, 1, z, hazard);
          layout.place(15, 1, z, hazard);
        }
        // posts standing off the structure
        for (int y = 2; y <= 10; y++)
          for (int[] column : new int[][] {{1, 5}, {15, 5}, {1, 13}, {15, 13}})
            layout.place(column[0], y, column[1], concrete);

        // a catwalk ringing the top of the calandria
        for (int x = 1; x <= 15; x++) {
          // The catwalk ring at y 11 traces the same outline as the sill.
          layout.place(x, 11, 2, catwalk);
          layout.place(x, 11, 16, catwalk);
        }
        for (int z = 2; z <= 16; z++) {
          layout.place(1, 11, z, catwalk);
          layout.place(15, 11, z, catwalk);
        }
        // leave the corners of the sill and the catwalk open
        for (int[] corner : new int[][] {{1, 2}, {15, 2}, {1, 16}, {15, 16}}) {
          // This must run after both rings are placed, or the corner cells would be filled again.
          layout.clear(corner[0], 1, corner[1]);
          layout.clear(corner[0], 11, corner[1]);
        }
        for (int z = 2; z <= 16; z++)
          layout.place(8, 12, z, catwalk); // the centreline, so both faces are reachable
        // walkways along both end faces
        for (int x = 3; x <= 13; x++) {
          // Two-deep walkways at y 5, just outside each end face (z 1–2 and z 16–17).
          layout.place(x, 5, 1, catwalk);
          layout.place(x, 5, 2, catwalk);
          layout.place(x, 5, 16, catwalk);
          layout.place(x, 5, 17, catwalk);
        }
        // ladders — one up each end, one up each side
        for (int y = 1; y <= 11; y++) {
          // These ladders climb from y 1 to the catwalk ring at y 11, on the front and back faces.
          layout.place(4, y, 2, net.minecraft.world.level.block.Blocks.LADDER.defaultBlockState()
              .setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.NORTH));
          layout.place(12, y, 16, net.minecraft.world.level.block.Blocks.LADDER.defaultBlockState()
              .setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.SOUTH));
        }
        // The side ladders start at y 2, above the sill block at (1, 1, 8).
        for (int y = 2; y <= 11; y++) {
          layout.place(1, y, 8, net.minecraft.world.level.block.Blocks.LADDER.defaultBlockState()
              .setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.WEST));
          layout.place(15, y, 8, net.minecraft.world.level.block.Blocks.LADDER.defaultBlockState()
              .setValue(net.minecraft.world.level.block.LadderBlock.FACING, Direction.EAST));
        }
        // a second set of posts beside the first
        for (int y = 2; y <= 10; y++)
          for (int[] column : new int[][] {{1, 4}, {15, 4}, {1, 14}, {15, 14}})
            layout.place(column[0], y, column[1], concrete);
        // bay lights
        var light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
        // Three lights stand at floor level by the sill; the fourth, at (8, 13, 9), is above the
        // centreline catwalk at y 12.
        layout.place(1, 1, 10, light);
        layout.place(15, 1, 10, light);
        layout.place(8, 1, 16, light);
        layout.place(8, 13, 9, light);

        // --- fill the octagon's diagonal corner faces -------------------------------------------
        for (int y = 1; y <= 13; y++)
          for (int x = 0; x <= 16; x++)
            for (int z = 0; z <= 18; z++) {
              // i and j are distances to the nearest x and z edges. Cells with i + j == 4 form the
              // diagonal corner faces, and cells on an edge (i or j zero) are skipped. For
              // example, (1, y, 3) gives i 1, j 3 and is filled, while (0, y, 4) is skipped. The
              // girder at y 12 matches the girder ring at that height.
              int i = Math.min(x, 16 - x), j = Math.min(z, 18 - z);
              if (i <= 0 || j <= 0 || i + j != 4) continue;
              layout.place(x, y, z, y == 3 ? hazard : (y == 12 ? girder : concrete));
            }
        // pipe stubs leading out from the fluid ports
        var pipe = dev.criticality.content.transport.ModTransport.STEEL_PIPE.get().defaultBlockState();
        // The stubs carry each fluid port outward through the containment at the port's own y and
        // z: x 15–16 for the east ports, x 0–1 for the west ports.
        for (int x = 15; x <= 16; x++) {
          layout.place(x, 6, 7, pipe);
          layout.place(x, 6, 11, pipe);
        }
        for (int x = 0; x <= 1; x++) {
          layout.place(x, 6, 7, pipe);
          layout.place(x, 6, 11, pipe);
          layout.place(x, 4, 9, pipe);
        }
      }));

  /**
   * Shared block properties for the steel parts; each call builds a fresh Properties, so no block
   * shares one instance.
   */
  private static BlockBehaviour.Properties steel() {
    return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_GRAY).requiresCorrectToolForDrops()
        .strength(5.0F, 12.0F).sound(SoundType.METAL);
  }

  /**
   * Empty by design: calling it forces class initialisation, which runs every registration above.
   */
  public static void bootstrap() {}
}
