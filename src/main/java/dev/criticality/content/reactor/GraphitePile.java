package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.core.Units;
import dev.criticality.core.thermo.Coolant;
import dev.criticality.core.thermo.SinglePhaseFluid;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Buildings;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.HeatSink;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * An air-cooled graphite pile: no water and no pressure at all. Fuel blocks sit in a graphite
 * stack, air carries the heat off, and the controller is wooden.
 *
 * It is started on a neutron source and carries almost no excess reactivity.
 */
public final class GraphitePile {
  /**
   * Holds only constants and registrations, so it is never instantiated.
   */
  private GraphitePile() {}

  /**
   * TYPE reads DESIGN while the class initialises, so DESIGN must stay declared above it.
   */
  public static final dev.criticality.core.reactor.ReactorDesign DESIGN =
      dev.criticality.core.reactor.ReactorDesign.builder("graphite_pile")
          // Open-loop air: nothing pressurised.
          .loop(dev.criticality.core.reactor.LoopKind.AIR)
          .coolant(Coolant.of(SinglePhaseFluid.AIR))
          .generationTime(1.0e-3)
          .neutronSource(1e-6)
          // Natural uranium in graphite is marginal: barely any excess reactivity.
          .fuelReactivity(0.025).burnupReactivityLoss(0.02)
          .leakageWorth(0.3)
          // Weak, slow rods.
          .rodWorth(0.05).rodDriveSpeed(0.016666666666666666).rodScramSpeed(0.8)
          // Doppler and moderator feedback are negative; the air adds none.
          .dopplerCoefficient(-1.0e-5)
          .moderatorCoefficient(-1.0e-5)
          .coolantCoefficient(0.0)
          .voidCoefficient(0.0)
          .referenceTemperatures(293.15, 293.15, 293.15)
          .xenon(4e-3, 3.8)
          .samarium(0.001, 0.33)
          // No boron shim.
          .boronWorthPerPpm(0.0)
          .powerPerFuelBlock(50.0).fuelThermal(60.0, 40.0).coolantFlow(20.0, 4.0)
          .naturalCirculation(1.0)
          // Open air: no pressure to build.
          .pressures(101_325.0, 2.0e5, 5.0e5)
          .nominalInletTemperature(Units.fromCelsius(20.0))
          .limits(1405.0, 900.0, 100.0)
          .fuelLifetime(1e7)
          .build();

  public static final RegEntry<StructureBlock> FUEL = ModReactors.block("pile_fuel",
      () -> new StructureBlock(graphite(), "block.criticality.pile_fuel.tooltip"));

  /** A control rod segment in the lattice. */
  public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("pile_control_rod",
      () -> new ControlRodBlock(graphite(), "block.criticality.pile_control_rod.tooltip"));

  /**
   * The block entity type is a supplier because CONTROLLER_TYPE is declared below and is still
   * null here.
   */
  public static final RegEntry<StructureControllerBlock> CONTROLLER =
      ModReactors.block("pile_controller",
          () -> new StructureControllerBlock(
              BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).strength(2.5F, 4.0F)
                  .sound(SoundType.WOOD),
              () -> GraphitePile.CONTROLLER_TYPE.get()));

  /**
   * The same graphite block serves as both the casing and the moderator column. Empty air inside
   * the stack counts as an EMPTY column, and fuel comes from blocks rather than items.
   */
  public static final ReactorType TYPE = ReactorType.builder("graphite_pile", DESIGN)
      .cooling(ReactorType.Cooling.AIR, null)
      .size(7, 5, 17, 12)
      .casing(() -> ModMaterials.storageBlock(Material.GRAPHITE)).controller(CONTROLLER)
      // Graphite blocks inside the stack count as moderator.
      .column(() -> ModMaterials.storageBlock(Material.GRAPHITE), ColumnKind.MODERATOR)
      .column(FUEL, ColumnKind.FUEL).column(CONTROL_ROD, ColumnKind.ROD)
      .air(ColumnKind.EMPTY).blockFuel().build();

  /**
   * The lambda reads CONTROLLER_TYPE lazily, so the self-reference is resolved only after
   * registration.
   */
  public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
      ModBlockEntities.register("pile_controller",
          (pos, state) -> new ReactorControllerBlockEntity(GraphitePile.CONTROLLER_TYPE.get(), pos, state, TYPE,
              HeatSink.AIR),
          CONTROLLER);

  /** 13×9×13 — built in the open. */
  public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("graphite_pile", 13, 9, 13,
      layout -> {
        var pile = ModMaterials.storageBlock(Material.GRAPHITE).defaultBlockState();
        var concrete = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
        var hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
        var catwalk = ModIndustrial.CATWALK.get().defaultBlockState();
        var girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
        // a slab in a ring of hazard decking
        Buildings.slab(layout, 0, 0, 12, 12, 0, concrete);
        Buildings.ring(layout, 0, 0, 12, 12, 0, hazard);

        Buildings.box(layout, 1, 1, 1, 11, 7, 11, pile);
        // Fuel fills layers y 2..6 only, leaving the graphite at y 1 and y 7 as top and bottom
        // layers.
        for (int y = 2; y <= 6; y++) {
          for (int lx = 1; lx <= 7; lx++) {
            for (int lz = 1; lz <= 7; lz++) {
              // This is a checkerboard over lx, lz 1..7, offset to x, z 3..9; fuel goes where lx +
              // lz is even. For example, (1,1) goes to (3,3), while (1,2) stays graphite.
              if ((lx + lz) % 2 == 0) layout.place(lx + 2, y, lz + 2,
                  FUEL.get().defaultBlockState());
            }
          }
          // Every rod coordinate has an even sum, so each rod lands on a fuel cell. Rods are
          // placed after the fuel in each layer, and that order lets them replace it; for example,
          // (4,4) goes to (6,6).
          for (int[] rod : new int[][] {{4, 4}, {2, 4}, {6, 4}, {4, 2}, {4, 6}})
            layout.place(rod[0] + 2, y, rod[1] + 2, CONTROL_ROD.get().defaultBlockState());
        }
        // The controller sits in the z = 1 face of the stack, at mid height.
        layout.place(6, 5, 1, CONTROLLER.get().defaultBlockState());
        // posts rising above the stack, with a frame ringing the top
        for (int[] post : new int[][] {{0, 0}, {12, 0}, {0, 12}, {12, 12}})
          Buildings.column(layout, post[0], post[1], 1, 8, girder);
        // The girder ring at y = 8 ties the post tops together above the stack.
        Buildings.ring(layout, 0, 0, 12, 12, 8, girder);
        // The catwalk along z = 0 at y = 4 is carried by the struts below at x 2 and 10.
        for (int x = 2; x <= 10; x++)
          layout.place(x, 4, 0, catwalk);
        // struts under the catwalk
        for (int x : new int[] {2, 10})
          Buildings.column(layout, x, 0, 1, 3, girder);
      }));

  /**
   * Shared properties for the pile's fuel and rod blocks.
   */
  private static BlockBehaviour.Properties graphite() {
    return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops()
        .strength(3.0F, 6.0F).sound(SoundType.STONE);
  }

  /**
   * Calling this forces class initialisation and so runs the registrations above.
   */
  public static void bootstrap() {}
}
