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
import dev.criticality.reactor.FuelSaltItem;
import dev.criticality.reactor.ModReactors;
import dev.criticality.reactor.MoltenSaltSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.ReactorType;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * A {@link LoopKind#LOW_PRESSURE_LIQUID low-pressure} molten-salt reactor:
 * its physics on a {@link ReactorDesign}, its blocks and fuel item, the
 * {@link ReactorType} assembled from them, and the blueprint of the plant.
 * The controller is booted against a {@link MoltenSaltSink}.
 */
public final class MoltenSaltReactor {
	/**
	 * Holds only constants and registrations, so it is never instantiated.
	 */
	private MoltenSaltReactor() {}

	/** Core inlet temperature, 565 °C. */
	public static final double INLET = Units.fromCelsius(565.0);
	/** Core outlet temperature, 700 °C. */
	public static final double OUTLET = Units.fromCelsius(700.0);

	/** The reactor's physics, every parameter explicit. */
	public static final ReactorDesign DESIGN = ReactorDesign.builder("msr").loop(LoopKind.LOW_PRESSURE_LIQUID)
			.coolant(Coolant.of(SinglePhaseFluid.FUEL_SALT)).generationTime(0.00035)
			.neutronSource(0.0000001).fuelReactivity(0.077).burnupReactivityLoss(0.03)
			.leakageWorth(0.25).rodWorth(0.1).rodDriveSpeed(1.0 / 120.0).rodScramSpeed(0.5)
			.dopplerCoefficient(-0.00003).moderatorCoefficient(-0.00001).coolantCoefficient(-0.00004)
			.voidCoefficient(0.0)
			.referenceTemperatures(Units.fromCelsius(645.0), Units.fromCelsius(670.0),
					Units.fromCelsius(632.0))
			.xenon(0.004, 3.8).samarium(0.005, 0.33).shape(2.0, 0.7, 3.0)
			.powerPerFuelBlock(200_000.0).fuelThermal(1.0, 10.0)
			// Flow sized to the inlet-to-outlet temperature rise.
			.coolantFlow(OUTLET - INLET, 6.0).loopTransitTime(12.0)
			.nominalInletTemperature(INLET)
			.moderator(0.06, 300.0, 40.0)
			.naturalCirculation(0.05).pumps(8.0, 20.0)
			.pressures(200_000.0, 500_000.0, 1_000_000.0)
			.limits(Units.fromCelsius(1400.0), Units.fromCelsius(815.0), 2.0)
			.claddingFailureTime(120.0)
			.claddingPosition(0.0)
			.fuelLifetime(28_800.0)
			// Fraction of the fuel that is in the circulating stream.
			.circulatingFuel(0.15).build();

	/**
	 * Block fields must precede TYPE and BLUEPRINT, because static fields initialise in source
	 * order and both read these entries.
	 */
	public static final RegEntry<StructureBlock> VESSEL = ModReactors.block("msr_vessel",
			() -> new StructureBlock(alloy(), "block.criticality.msr_vessel.tooltip"));
	public static final RegEntry<StructureBlock> FUEL_CHANNEL = ModReactors.block("msr_fuel_channel",
			() -> new StructureBlock(graphite(), "block.criticality.msr_fuel_channel.tooltip"));
	public static final RegEntry<ControlRodBlock> CONTROL_ROD = ModReactors.block("msr_control_rod",
			() -> new ControlRodBlock(graphite(), "block.criticality.msr_control_rod.tooltip"));
	public static final RegEntry<StructureBlock> STEAM_GENERATOR = ModReactors.block("salt_steam_generator",
			() -> new StructureBlock(alloy(), "block.criticality.salt_steam_generator.tooltip"));
	public static final RegEntry<StructureBlock> SALT_PUMP = ModReactors.block("salt_pump",
			() -> new StructureBlock(alloy(), "block.criticality.salt_pump.tooltip"));
	public static final RegEntry<StructureBlock> FREEZE_VALVE = ModReactors.block("freeze_valve",
			() -> new StructureBlock(alloy(), "block.criticality.freeze_valve.tooltip"));
	public static final RegEntry<StructureBlock> DRAIN_TANK = ModReactors.block("drain_tank",
			() -> new StructureBlock(alloy(), "block.criticality.drain_tank.tooltip"));
	/**
	 * The block-entity type is looked up through a supplier because CONTROLLER_TYPE is declared
	 * further down and is still null when this line runs.
	 */
	public static final RegEntry<StructureControllerBlock> CONTROLLER = ModReactors.block("msr_controller",
			() -> new StructureControllerBlock(alloy(), () -> MoltenSaltReactor.CONTROLLER_TYPE.get()));

	/** One dose of the circulating fuel salt. */
	public static final RegEntry<FuelSaltItem> FUEL_SALT = ModReactors.item("fuel_salt",
			() -> new FuelSaltItem(new Item.Properties().stacksTo(64), 5.0));

	/**
	 * The core columns, casing and parts listed here must match the blocks BLUEPRINT places, or
	 * the assembled plant will not match this type.
	 */
	public static final ReactorType TYPE = ReactorType.builder("msr", DESIGN)
			.cooling(ReactorType.Cooling.STEAM_GENERATOR, SteamGrade.SUPERHEATED)
			.size(7, 6, 13, 16).casing(VESSEL).controller(CONTROLLER)
			.part(STEAM_GENERATOR, ReactorType.Part.STEAM_GENERATOR, true)
			.part(SALT_PUMP, ReactorType.Part.PUMP, true)
			.part(FREEZE_VALVE, ReactorType.Part.FREEZE_VALVE, true)
			.part(DRAIN_TANK, ReactorType.Part.DRAIN_TANK, true)
			.column(FUEL_CHANNEL, ColumnKind.FUEL)
			.column(CONTROL_ROD, ColumnKind.ROD)
			.column(MagnoxReactor.GRAPHITE_MODERATOR, ColumnKind.MODERATOR)
			.air(null)
			.circulatingFuel(FUEL_SALT).build();

	/**
	 * The factory reads CONTROLLER_TYPE lazily; the field is only assigned after register returns,
	 * so a direct reference here would capture null.
	 */
	public static final RegEntry<BlockEntityType<ReactorControllerBlockEntity>> CONTROLLER_TYPE =
			ModBlockEntities.register("msr_controller",
					(pos, state) -> new ReactorControllerBlockEntity(MoltenSaltReactor.CONTROLLER_TYPE.get(), pos, state, TYPE,
							new MoltenSaltSink()),
					CONTROLLER);

	/**
	 * The 7x7 core lattice, one row per z. 'F' = fuel channel, 'M' = graphite
	 * moderator, a digit = control rod of that bank.
	 */
	public static final String[] LATTICE = {
			"MFFFFFM",
			"FFF0FFF",
			"FF1F1FF",
			"F0FFF0F",
			"FF1F1FF",
			"FFF0FFF",
			"MFFFFFM",
	};
	/**
	 * Eight layers fill the shell interior exactly: the core starts at y=2 and ends at y=9, just
	 * under the roof at VY1=10.
	 */
	private static final int HEIGHT = 8;

	/** Vessel shell bounds. */
	private static final int VX0 = 9; private static final int VX1 = 17;
	/**
	 * The interior is x 10..16 and z 8..14, which is exactly the 7x7 lattice at its origin (10,
	 * 8).
	 */
	private static final int VY0 = 1; private static final int VY1 = 10;
	private static final int VZ0 = 7; private static final int VZ1 = 15;
	/** Vessel centre (x, z). */
	private static final int MID_X = (VX0 + VX1) / 2;
	/**
	 * Integer midpoints, (9+17)/2 = 13 and (7+15)/2 = 11, which is also the centre column of the
	 * lattice.
	 */
	private static final int MID_Z = (VZ0 + VZ1) / 2;
	/** Reactor cell bounds. */
	private static final int CX0 = 7; private static final int CX1 = 19;
	private static final int CZ0 = 5; private static final int CZ1 = 17;
	/** Top of the reactor cell's cladding. */
	private static final int CELL_TOP = 13;
	/** Annex bounds. */
	private static final int AX1 = 25, AZ0 = 7, AZ1 = 15;
	private static final int ANNEX_TOP = 7;
	/**
	 * The stack reaches y=30; the blueprint height of STACK_TOP + 1 = 31 covers layers 0..30.
	 */
	private static final int STACK_TOP = ANNEX_TOP + 23;

	/**
	 * Footprint 26 x 20 covers x 0..AX1 and z 0..19, matching the yard slab loops below.
	 */
	public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("msr", 26, STACK_TOP + 1, 20, layout -> {
		BlockState vessel = VESSEL.get().defaultBlockState();
		BlockState slab = ModIndustrial.REINFORCED_CONCRETE.get().defaultBlockState();
		BlockState pad = ModIndustrial.HAZARD_CONCRETE.get().defaultBlockState();
		BlockState pillar = ModIndustrial.CONCRETE_PILLAR.get().defaultBlockState();
		BlockState plug = ModIndustrial.SHIELD_PLUG.get().defaultBlockState();
		BlockState light = ModIndustrial.BAY_LIGHT.get().defaultBlockState();
		BlockState forged = ModIndustrial.VESSEL_FORGING.get().defaultBlockState();
		BlockState duct = ModIndustrial.INSULATED_DUCT.get().defaultBlockState();
		BlockState steam = ModTransport.STEEL_PIPE.get().defaultBlockState();
		BlockState cable = ModTransport.COPPER_CABLE.get().defaultBlockState();
		BlockState siding = ModIndustrial.STEEL_SIDING.get().defaultBlockState();
		BlockState window = ModIndustrial.INDUSTRIAL_WINDOW.get().defaultBlockState();

		// --- Yard slab, hazard concrete on the rim ---------------------------
		for (int rx = 0; rx <= AX1; rx++)
			for (int rz = 0; rz <= 19; rz++)
				layout.place(rx, 0, rz, rx == 0 || rx == AX1 || rz == 0 || rz == 19 ? pad : slab);

		// --- Vessel shell (x 9..17, y 1..10, z 7..15) ------------------------
		for (int x = VX0; x <= VX1; x++)
			for (int y = VY0; y <= VY1; y++)
				for (int z = VZ0; z <= VZ1; z++)
					if (x == VX0 || x == VX1 || y == VY0 || y == VY1 || z == VZ0 || z == VZ1)
						layout.place(x, y, z, vessel);

		// --- Core (origin x=10, y=2, z=8) -------------------------------------
		BlockState fuel = FUEL_CHANNEL.get().defaultBlockState();
		BlockState graphite = MagnoxReactor.GRAPHITE_MODERATOR.get().defaultBlockState();
		// Row index is z and character index is x; every row must be seven characters to stay
		// inside the shell.
		for (int rz = 0; rz < LATTICE.length; rz++) {
			for (int rx = 0; rx < LATTICE[rz].length(); rx++) {
				char cell = LATTICE[rz].charAt(rx);
				BlockState col = switch (cell) {
					case 'F' -> fuel;
					case 'M' -> graphite;
					// Any character other than F or M is read as a digit bank, so '0' gives bank 0
					// and '1' gives bank 1.
					default -> CONTROL_ROD.get().defaultBlockState().setValue(ControlRodBlock.BANK, cell - '0');
				};
				for (int y = 0; y < HEIGHT; y++)
					layout.place(10 + rx, 2 + y, 8 + rz, col);
			}
		}

		// --- Freeze valve ringed by drain tank in the vessel floor -----------
		for (int dx = -1; dx <= 1; dx++)
			for (int dz = -1; dz <= 1; dz++)
				layout.place(MID_X + dx, VY0, MID_Z + dz,
						(dx == 0 && dz == 0) ? FREEZE_VALVE.get().defaultBlockState() : DRAIN_TANK.get().defaultBlockState());

		// --- Salt pumps in the vessel roof ------------------------------------
		// The pumps sit at y=10, the vessel roof layer, so they take three of the shell's roof
		// positions above the core centre.
		for (int x = MID_X - 1; x <= MID_X + 1; x++)
			layout.place(x, VY1, MID_Z, SALT_PUMP.get().defaultBlockState());

		// --- Steam generator in the south wall (x 10..16, y 4..5, z=15) ------
		for (int x = 10; x <= 16; x++) {
			// z=15 is the south wall (VZ1), so the generator forms part of the shell facing the
			// core's last row.
			layout.place(x, 4, VZ1, STEAM_GENERATOR.get().defaultBlockState());
			layout.place(x, 5, VZ1, STEAM_GENERATOR.get().defaultBlockState());
		}

		// --- Controller + ports -------------------------------------------
		layout.place(MID_X, VY0 + 1, VZ0, CONTROLLER.get().defaultBlockState());
		// The controller at x=13 and the access port at x=11 both sit in the north wall, one layer
		// above the floor.
		layout.place(MID_X - 2, VY0 + 1, VZ0, ModStructures.ACCESS_PORT.get().defaultBlockState());
		BlockState outlet = ModStructures.FLUID_PORT.get().defaultBlockState();
		// This is the inlet port at z=9. The outlet at z=13 and the energy port at z=11 line up
		// with the pipe and cable runs through the annex.
		layout.place(VX1, VY0 + 2, VZ0 + 2, outlet);
		layout.place(VX1, VY0 + 2, VZ1 - 2, outlet.setValue(StructurePortBlock.OUTPUT, true));
		layout.place(VX1, VY0 + 3, MID_Z, ModStructures.ENERGY_PORT.get().defaultBlockState());

		// --- Reactor cell around the vessel ---------------------------------
		Buildings.cladding(layout, CX0, CZ0, CX1, CZ1, 1, CELL_TOP, 4, 0, -1, slab, pillar, null);
		// The roof at y=14 sits directly on the cladding, which runs from y=1 to y=13.
		Buildings.slab(layout, CX0, CZ0, CX1, CZ1, CELL_TOP + 1, plug);

		// Cell lights: four under the roof, then the walls.
		for (int lx : new int[]{MID_X - 3, MID_X + 3}) for (int lz : new int[]{VZ0 + 1, VZ1 - 1})
			layout.place(lx, VY1 + 4, lz, light);
		// z=5 is the north cell wall. The door below takes y 1..2 at x=13, which leaves this light
		// at y=4 clear.
		layout.place(MID_X, VY0 + 3, 5, light);
		// Door in the north wall.
		Buildings.opening(layout, MID_X, VY0, 5, MID_X, VY0 + 1, 5);
		layout.place(MID_X, VY0 + 3, 17, light);
		// x=7 and x=19 are the west and east cell walls.
		layout.place(7, 4, 12, light);
		layout.place(19, 5, 11, light);

		// --- Pump house on top of the cell ----------------------------------
		Buildings.cladding(layout, 10, 8, 16, 14, 15, 18, 3, 17, 17, siding, pillar, window);
		Buildings.slab(layout, 10, 8, 16, 14, 19, plug);
		// The second row of pumps at y=15 sits in the pump house above the roof, not in the
		// vessel.
		layout.place(MID_X, VY0 + 18, MID_Z, light);
		for (int x = MID_X - 1; x <= MID_X + 1; x++)
			layout.place(x, VY0 + 14, MID_Z, SALT_PUMP.get().defaultBlockState());
		Buildings.opening(layout, MID_X, VY0 + 14, VZ0 + 1, MID_X, VY0 + 15, VZ0 + 1);

		// --- Duct ring around the cell at y=10 -------------------------------
		Buildings.ring(layout, 6, 4, 20, 18, 10, duct);

		// --- East annex (x 19..25, z 7..15) ----------------------------------
		Buildings.cladding(layout, 19, AZ0, AX1, AZ1, 1, ANNEX_TOP, 3, 0, -1, slab, pillar, null);
		// The annex roof at y=8 is ANNEX_TOP + 1, on top of cladding that reaches y=7.
		Buildings.slab(layout, 19, AZ0, AX1, AZ1, ANNEX_TOP + 1, plug);
		layout.place(22, 8, 11, light);
		// The door is in the shared wall at x=19, on the vessel's centre line z=11.
		Buildings.opening(layout, 19, 1, 11, 19, 2, 11);

		// Pipe and cable runs from the vessel's ports out through the annex.
		for (int x = AX1 - 7; x <= AX1; x++) { layout.place(x, 3, 9, steam); layout.place(x, 3, 13, steam); layout.place(x, 4, 11, cable); }

		// --- Salt tanks on the west side --------------------------------------
		saltTank(layout, 1, 8, 9, forged);
		// The first tank spans z 8..12 and this one spans z 14..18, so they do not overlap.
		saltTank(layout, 1, 14, 6, forged);

		layout.place(6, 3, 10, duct);
		layout.place(6, 3, 16, duct);

		// --- The stack: octagon base, then a square flue to the top ----------
		for (int y = 1; y <= ANNEX_TOP - 1; y++) Buildings.octagonSlab(layout, 0, 3, 4, 7, y, 1, y == 1 ? pad : pillar);
		// The square flue covers x 1..3 and z 4..6, rising from y=7 to y=30. Hazard bands are
		// placed at y=26 and y=27.
		for (int y = ANNEX_TOP; y <= STACK_TOP; y++)
			for (int x = 1; x <= 3; x++)
				for (int z = 4; z <= 6; z++)
					// flue left open at the top two layers
					if (!(x == 2 && z == 5 && y >= STACK_TOP - 1))
						layout.place(x, y, z, y == STACK_TOP - 3 || y == STACK_TOP - 4 ? pad : pillar);

		// Duct from the stack to the cell.
		for (int x = 4; x <= 6; x++) layout.place(x, 12, 5, duct);
	}));

	/**
	 * A forged octagonal tank, 5 wide, {@code height} layers tall from y=1,
	 * topped by a narrower cap layer.
	 */
	private static void saltTank(Blueprint.Layout g, int x0, int z0, int height, BlockState shell) {
		// Offset 4 makes the tank five blocks wide, x0..x0+4. The cap, inset by one, is three wide
		// at y = height + 1.
		int d = 4;
		for (int y = 1; y <= height; y++) Buildings.octagonSlab(g, x0, z0, x0 + d, z0 + d, y, 1, shell);
		Buildings.octagonSlab(g, x0 + 1, z0 + 1, x0 + d - 1, z0 + d - 1, height + 1, 1, shell);
	}

	private static BlockBehaviour.Properties alloy() {
		return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_LIGHT_GRAY).requiresCorrectToolForDrops()
				.strength(5.0F, 12.0F).sound(SoundType.METAL);
	}

	private static BlockBehaviour.Properties graphite() {
		return BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).requiresCorrectToolForDrops()
				.strength(3.0F, 6.0F).sound(SoundType.STONE);
	}

	/**
	 * Calling this forces class initialisation, which runs every static registration above.
	 */
	public static void bootstrap() {}
}
