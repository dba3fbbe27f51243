/*
 * Defines the sodium heat-pipe microreactor: its physics parameters, its blocks and spent-fuel
 * item, the ReactorType that gives each block a role, the controller block entity, and a blueprint
 * that places the whole site. The static fields build on each other in declaration order: DESIGN
 * and the block entries feed TYPE, and TYPE plus a new StirlingSink go into each controller entity
 * made from CONTROLLER_TYPE. The blueprint lambda reads LATTICE and the canister bounds to place
 * blocks. Calling the empty bootstrap initializes the class, which runs every registration.
 */
package dev.criticality.content.reactor;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.transport.ModTransport;
import dev.criticality.core.Units;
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
import dev.criticality.reactor.ColumnKind;
import dev.criticality.reactor.ControlRodBlock;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.reactor.SealedFuelBlock;
import dev.criticality.reactor.StirlingSink;
import dev.criticality.reactor.TooltipItem;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * Heat-pipe cooled microreactor.
 *
 * <p>Sealed fuel modules in a steel canister, surrounded by beryllium
 * reflectors and control drums, with a central safety rod. Heat is carried
 * by sodium heat pipes to Stirling converters on the canister roof, which
 * feed a {@link StirlingSink}.
 */
public final class Microreactor {

	/**
	 * Holds only static members and is never instantiated.
	 */
	private Microreactor() {}

	// ----- Thermal -----

	/** Sodium working fluid of the heat pipes. */
	public static final Coolant SODIUM = Coolant.of(SinglePhaseFluid.SODIUM);

	/** Heat-pipe head temperature, 650 °C. */
	public static final double HEAD_TEMPERATURE = Units.fromCelsius(650);
	/** Heat-pipe temperature, 700 °C. */
	public static final double PIPE_TEMPERATURE = Units.fromCelsius(700);

	/**
	 * Each fractions row sums to 1.0 (0.93 + 0.07 fresh, 0.80 + 0.12 + 0.01 + 0.07 spent). The
	 * coolant flow takes the 700 − 650 = 50 degree gap between the two temperature constants, and
	 * the nominal inlet is HEAD_TEMPERATURE, so changing either constant shifts several parameters
	 * at once.
	 */
	public static final ReactorDesign DESIGN = ReactorDesign.builder("microreactor")
		.loop(LoopKind.HEAT_PIPE)
		.coolant(SODIUM)
		.generationTime(1.0e-6)
		.freshFissionFractions(ReactorDesign.Builder.fractions(0.93, 0.0, 0.0, 0.0, 0.07))
		.spentFissionFractions(ReactorDesign.Builder.fractions(0.80, 0.0, 0.12, 0.01, 0.07))
		.neutronSource(1.0e-7)
		.fuelReactivity(0.059).burnupReactivityLoss(0.021)
		.leakageWorth(0.30)
		.rodWorth(0.08).rodDriveSpeed(1.0 / 90.0).rodScramSpeed(2.0 / 3.0).drums(0)
		.dopplerCoefficient(-2.0e-5).moderatorCoefficient(0)
		.coolantCoefficient(0).voidCoefficient(0)
		.referenceTemperatures(Units.fromCelsius(780), PIPE_TEMPERATURE, PIPE_TEMPERATURE)
		.xenon(5.0e-4, 4.0).samarium(2.0e-4, 0.33)
		.shape(2.0, 0.7, 2.0)
		.powerPerFuelBlock(150_000.0)
		.fuelThermal(4.0, 80.0)
		.coolantFlow(PIPE_TEMPERATURE - HEAD_TEMPERATURE, 8.0)
		.nominalInletTemperature(HEAD_TEMPERATURE)
		.naturalCirculation(0.0)
		.pumps(1.0, 1.0).pressures(15_000.0, 100_000.0, 200_000.0)
		.limits(Units.fromCelsius(1400), Units.fromCelsius(950), 2.0)
		.claddingFailureTime(120.0).claddingPosition(0.40)
		.passiveCooling(0.02, Units.fromCelsius(40))
		.heatPipes(1.25, Units.fromCelsius(650), Units.fromCelsius(850))
		.fuelLifetime(216_000.0)
		.build();

	// ----- Layout -----

	// R = reflector, 0 = control drum, F = fuel module, anything else = safety rod
	public static final String[] LATTICE = {
		"R0R0R",
		"0FFF0",
		"RF1FR",
		"0FFF0",
		"R0R0R"
	};

	/**
	 * Layers in each lattice column; with CY0 = 2 they fill y = 3..6, between the shell floor (y =
	 * 2) and roof (y = 7).
	 */
	private static final int HEIGHT = 4; // y=3..6

	// canister shell: x=6..12, z=6..12, y=2..7
	private static final int CX0 = 6, CX1 = 12;
	/**
	 * The roof layer CY1 also holds the Stirling converters, which overwrite shell blocks there.
	 */
	private static final int CY0 = 2, CY1 = 7;
	private static final int CZ0 = 6, CZ1 = 12;

	/**
	 * Centre of the 6..12 shell; offsetting the 5x5 lattice by −2 puts it at x, z = 7..11, exactly
	 * the shell interior.
	 */
	private static final int MID_X = 9;
	private static final int MID_Z = 9;

	/**
	 * KX1 also sets the far x edge of the girder deck, and the radiator box spans KX0..KX0 + 2,
	 * which equals KX1.
	 */
	private static final int KX0 = 14, KX1 = 16; // radiator x-range

	// ----- Blocks / items / registrations -----

	public static final RegEntry<StructureBlock> CANISTER = ModReactors.block("microreactor_canister",
		() -> new StructureBlock(steel(), "block.criticality.microreactor_canister.tooltip"));

	public static final RegEntry<SealedFuelBlock> FUEL_MODULE = ModReactors.block("micro_fuel_module",
		() -> new SealedFuelBlock(steel(), "block.criticality.micro_fuel_module.tooltip"));

	public static final RegEntry<StructureBlock> REFLECTOR = ModReactors.block("beryllium_reflector",
		() -> new StructureBlock(ceramic(), "block.criticality.beryllium_reflector.tooltip"));

	/**
	 * The last constructor argument (0 here, 1 for SAFETY_ROD) matches the BANK value the
	 * blueprint sets on these blocks.
	 */
	public static final RegEntry<ControlRodBlock> CONTROL_DRUM = ModReactors.block("control_drum",
		() -> new ControlRodBlock(ceramic(), "block.criticality.control_drum.tooltip", 0));

	public static final RegEntry<ControlRodBlock> SAFETY_ROD = ModReactors.block("safety_rod",
		() -> new ControlRodBlock(steel(), "block.criticality.safety_rod.tooltip", 1));

	/** Stirling converters on the canister roof. */
	public static final RegEntry<StructureBlock> STIRLING_CONVERTER = ModReactors.block("stirling_converter",
		() -> new StructureBlock(steel(), "block.criticality.stirling_converter.tooltip"));

	/**
	 * The supplier defers CONTROLLER_TYPE.get() until it is called, so the later-declared field
	 * can be referenced without a forward-reference problem during class initialization.
	 */
	public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("microreactor_controller",
		() -> new StructureControllerBlock(steel(), () -> Microreactor.CONTROLLER_TYPE.get()));

	public static final RegEntry<Item> SPENT_FUEL_MODULE = ModReactors.item("spent_fuel_module",
		() -> new TooltipItem(new Item.Properties().stacksTo(16)));

	/**
	 * Must come after DESIGN and the block entries, because static fields initialize in textual
	 * order and earlier ones would still be null. The 5 and 4 in size match the lattice width and
	 * HEIGHT. Both the control drums and the safety rod are ROD columns.
	 */
	public static final ReactorType TYPE = ReactorType.builder("microreactor", DESIGN)
		.cooling(ReactorType.Cooling.HEAT_PIPE, null)
		.size(5, 4, 9, 8)
		.casing(CANISTER).controller(CONTROLLER)
		.part(STIRLING_CONVERTER, ReactorType.Part.STIRLING_CONVERTER, true)
		.column(FUEL_MODULE, ColumnKind.FUEL)
		.column(CONTROL_DRUM, ColumnKind.ROD)
		.column(SAFETY_ROD, ColumnKind.ROD)
		.column(REFLECTOR, ColumnKind.REFLECTOR)
		.air(null)
		.sealedFuel()
		.temperatureControl(PIPE_TEMPERATURE)
		.build();

	/**
	 * The factory refers to its own field inside the lambda, which only runs after registration
	 * has assigned it; every controller entity gets the shared TYPE and a separate StirlingSink.
	 */
	public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
		ModBlockEntities.register("microreactor_controller", (pos, state) ->
			new ReactorControllerBlockEntity(Microreactor.CONTROLLER_TYPE.get(), pos, state, TYPE, new StirlingSink()),
		CONTROLLER);

	// ----- Blueprint -----

	public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("microreactor", 19, 9, 15, layout -> {
		// Block states are looked up inside the lambda, so only when the layout is built, after
		// registry entries have values.
		BlockState canister = CANISTER.get().defaultBlockState();
		BlockState wall = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
		BlockState hazard = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
		BlockState steel = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
		BlockState glass = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();
		BlockState girder = ModIndustrial.STEEL_GIRDER.get().defaultBlockState();
		BlockState light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
		BlockState rad = ModIndustrial.RADIATOR_PANEL.get().defaultBlockState();
		BlockState fan = ModIndustrial.RADIATOR_FAN.get().defaultBlockState();
		BlockState xf = ModIndustrial.TRANSFORMER.get().defaultBlockState();
		BlockState pipe = ModTransport.STEEL_PIPE.get().defaultBlockState();
		BlockState cable = ModTransport.COPPER_CABLE.get().defaultBlockState();

		// yard
		for (int x = 0; x <= 18; x++) for (int z = 0; z <= 14; z++) {
			// The yard spans x = 0..18 and z = 0..14, the 19 by 15 footprint passed to the
			// Blueprint, with a ring of hazard concrete at the edge.
			boolean border = x == 0 || x == 18 || z == 0 || z == 14;
			layout.place(x, 0, z, border ? hazard : wall);
		}
		// Fence on the yard perimeter, with a gap at x = 8..10 on the z = 0 side.
		fence(layout, 0, 0, 18, 14, 8, 10);

		// girder deck
		Buildings.slab(layout, CX0, CZ0, KX1, CZ1, 1, girder);

		// canister shell
		for (int x = CX0; x <= CX1; x++) for (int y = CY0; y <= CY1; y++)
			for (int z = CZ0; z <= CZ1; z++)
				if (x == CX0 || x == CX1 || y == CY0 || y == CY1 || z == CZ0 || z == CZ1)
					layout.place(x, y, z, canister);

		// populate: fuel/rods at y=3..6, converters at y=7
		final BlockState fuel = FUEL_MODULE.get().defaultBlockState();
		final BlockState refl = REFLECTOR.get().defaultBlockState();
		// dz picks the row (z) and dx the column (x); for example LATTICE[2].charAt(2) is '1',
		// giving the safety rod at x = 9, z = 9, while the corner 'R' lands at x = 7, z = 7.
		for (int dz = 0; dz < LATTICE.length; dz++) {
			for (int dx = 0; dx < LATTICE[dz].length(); dx++) {
				final char ch = LATTICE[dz].charAt(dx);
				// The default branch takes '1' and any other character.
				BlockState state = switch (ch) {
					case '0' -> CONTROL_DRUM.get().defaultBlockState()
						.setValue(ControlRodBlock.BANK, 0);
					case 'R' -> refl;
					case 'F' -> fuel;
					default -> SAFETY_ROD.get().defaultBlockState()
						.setValue(ControlRodBlock.BANK, 1);
				};
				// Each lattice cell becomes a four-block column at y = CY0 + 1 .. CY0 + HEIGHT.
				for (int yi = 0; yi < HEIGHT; yi++) layout.place(MID_X - 2 + dx, CY0 + 1 + yi, MID_Z - 2 + dz, state);
			}
		}
		// Stirling converters: 4 rows of 3 on the canister roof
		BlockState converter = STIRLING_CONVERTER.get().defaultBlockState();
		// Must run after the shell loop, because it replaces roof blocks: x = 8..10 at z = 7 and z
		// = 11, and z = 8..10 at x = 7 and x = 11, twelve in all, leaving the four ring corners
		// and the centre 3x3 as canister.
		for (int i = 0; i < 3; i++) {
			layout.place(MID_X - 1 + i, CY1, MID_Z - 2, converter);
			layout.place(MID_X - 1 + i, CY1, MID_Z + 2, converter);
			layout.place(MID_X - 2, CY1, MID_Z - 1 + i, converter);
			layout.place(MID_X + 2, CY1, MID_Z - 1 + i, converter);
		}
		// Controller at (9, 3, 6) in the front wall and energy port at (6, 3, 9) in the west wall,
		// each replacing a shell block.
		layout.place(MID_X, CY0 + 1, CZ0, CONTROLLER.get().defaultBlockState());
		layout.place(CX0, CY0 + 1, MID_Z, ModStructures.ENERGY_PORT.get().defaultBlockState());

		// utility building
		final int ux0 = 7, uz0 = CZ0 - 3, uy = 1, uh = 4;
		// Three steel walls from y = 1 to 4 enclose x = 7..11, z = 3..5, with the z = 5 side left
		// open toward the canister at z = 6.
		Buildings.box(layout, ux0, uy, uz0, ux0 + 4, uh, uz0, steel);
		Buildings.box(layout, ux0, uy, uz0, ux0, uh, uz0 + 2, steel);
		Buildings.box(layout, ux0 + 4, uy, uz0, ux0 + 4, uh, uz0 + 2, steel);
		Buildings.slab(layout, ux0 + 1, uz0 + 1, ux0 + 3, uz0 + 2, uy, wall);
		Buildings.slab(layout, ux0, uz0, ux0 + 4, uz0 + 2, uy + 4, steel);
		layout.place(ux0 + 2, uy + 4, uz0 + 1, light);
		// Door at x = 9, y = 2..3 in the front wall; windows at y = 3 on the front (x = 8 and 10)
		// and on each side at z = 4.
		Buildings.opening(layout, ux0 + 2, uy + 1, uz0, ux0 + 2, uy + 2, uz0);
		for (int gx : new int[] { ux0 + 1, ux0 + 3 }) layout.place(gx, uy + 2, uz0, glass);
		layout.place(ux0, uy + 2, uz0 + 1, glass);
		layout.place(ux0 + 4, uy + 2, uz0 + 1, glass);

		// radiator bank with fans on top
		final int kfx = KX0, kfz = CZ0, ky0 = CY0, ky1 = CY0 + 2;
		// Radiator panels fill x = 14..16, y = 2..4, z = 6..12, with fans at y = 5 along x = 15, z
		// = 7..11.
		Buildings.box(layout, kfx, ky0, kfz, kfx + 2, ky1, kfz + 6, rad);
		for (int z = kfz + 1; z <= kfz + 5; z++) layout.place(KX0 + 1, ky1 + 1, z, fan);
		// pipes from the canister to the radiators
		for (int sz : new int[] { CZ0 + 2, CZ0 + 4 }) {
			// Two-high pipe runs at x = 13, z = 8 and 10, bridge the gap between the east shell
			// wall (x = 12) and the radiators (x = 14).
			layout.place(CX1 + 1, CY0 + 1, sz, pipe); layout.place(CX1 + 1, CY0 + 2, sz, pipe);
		}
		// transformer block
		final int tfx = 2, tfz = MID_Z - 1;
		// Transformer at x = 2..3, y = 1..2, z = 8..9; cables at (5, 3, 9), (4, 3, 9) and (4, 2,
		// 9) lead out of it.
		Buildings.box(layout, tfx, uy, tfz, tfx + 1, uy + 1, tfz + 1, xf);
		layout.place(tfx + 3, uy + 2, tfz + 1, cable); layout.place(tfx + 2, uy + 2, tfz + 1, cable);
		layout.place(tfx + 2, uy + 1, tfz + 1, cable);
	}));

	/**
	 * Every perimeter cell outside the gate gets two iron bars at y = 1..2. Each side connects
	 * only where the neighbour is also fence, so corners join on two sides and the bars beside the
	 * gate stay open toward it.
	 */
	private static void fence(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int gx0, int gx1) {
		for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
			if (!onFence(x, z, x0, z0, x1, z1, gx0, gx1)) continue;
			BlockState bars = Blocks.IRON_BARS.defaultBlockState()
				.setValue(IronBarsBlock.NORTH, onFence(x, z - 1, x0, z0, x1, z1, gx0, gx1))
				.setValue(IronBarsBlock.SOUTH, onFence(x, z + 1, x0, z0, x1, z1, gx0, gx1))
				.setValue(IronBarsBlock.WEST, onFence(x - 1, z, x0, z0, x1, z1, gx0, gx1))
				.setValue(IronBarsBlock.EAST, onFence(x + 1, z, x0, z0, x1, z1, gx0, gx1));
			Buildings.column(layout, x, z, 1, 2, bars);
		}
	}

	/**
	 * True only on the rectangle's edge and off the gate span of the z0 side; cells outside return
	 * false, so fence can probe neighbours past the yard. For example (7, 0) is fence but (8, 0)
	 * is gate, so (7, 0) gets EAST false.
	 */
	private static boolean onFence(int x, int z, int x0, int z0, int x1, int z1, int gx0, int gx1) {
		if (x < x0 || x > x1 || z < z0 || z > z1) return false;
		if (!(x == x0 || x == x1 || z == z0 || z == z1)) return false;
		if (z == z0 && x >= gx0 && x <= gx1) return false;
		return true;
	}

	/**
	 * Hardness 5 and blast resistance 12; used for the canister, fuel modules, safety rod,
	 * converters and controller.
	 */
	private static BlockBehaviour.Properties steel() {
		return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY)
			.requiresCorrectToolForDrops().strength(5.0f, 12.0f).sound(SoundType.METAL);
	}

	/**
	 * Slightly softer stone-sounding blocks for the reflector and control drums.
	 */
	private static BlockBehaviour.Properties ceramic() {
		return BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
			.requiresCorrectToolForDrops().strength(4.0f, 9.0f).sound(SoundType.STONE);
	}

	/**
	 * Calling this triggers class initialization, which runs every static registration above.
	 */
	public static void bootstrap() {}
}
