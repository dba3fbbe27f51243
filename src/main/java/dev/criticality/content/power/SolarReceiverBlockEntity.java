package dev.criticality.content.power;

import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The top of the tower: the heliostats aiming at it heat a store of salt, and the heat above a
 * floor is bled off as steam.
 */
public class SolarReceiverBlockEntity extends PowerMachineBlockEntity {
	/** Joules the salt can hold */
	public static final double STORE = 120_000_000;
	/** The floor under it. Only heat above this is boiled off. */
	public static final double MIN_HEAT = 12_000_000;
	/** Most heat drawn for boiling, in watts */
	public static final double MAX_DRAW = 800_000;

	/** Fraction of the stored heat lost per second, whatever the salt is doing */
	private static final double LOSS = 2e-5;

	/** Size of the water and steam tanks */
	public static final int TANK = 8000;

	private final SteamRaiser raiser = new SteamRaiser(TANK, this::setChanged);
	private final TankGroup fluids = new TankGroup()
			.input(raiser.water())
			.output(raiser.steam());

	/** The salt, in joules. Saved with the block. */
	private double heat;
	/** Sunlight arriving, last tick */
	private double incoming;
	/** Accumulated by {@link #receive} as each mirror reports in, and cleared here once a tick */
	private double received;
	/** Heat spent boiling, in watts, last tick */
	private double boiling;
	/** Mirrors that reported in last tick */
	private int mirrors;
	private int counted;

	public SolarReceiverBlockEntity(BlockPos pos, BlockState state) {
		super(ModPower.SOLAR_RECEIVER_TYPE.get(), pos, state);
	}

	/** What a mirror reports in with. Accumulated across this tick and taken in at the next. */
	public void receive(double watts) {
		received += watts;
		counted += 1;
	}

	@Override
	protected void serverTick() {
		// Mirrors report between ticks, so this tick uses what built up since the last one, and
		// the counters restart from zero.
		incoming = received;
		mirrors = counted;
		received = 0;
		counted = 0;

		// 0.05 seconds a tick: incoming watts become joules, and heat is capped at STORE.
		heat = Math.min(STORE, heat + incoming * 0.05);
		// Loss of LOSS per second, taken per tick on the heat after this tick's gain.
		heat -= heat * LOSS * 0.05;

		boiling = 0;
		if (heat > MIN_HEAT && raiser.canBoil()) {
			// Only heat above the floor is boiled off.
			double want = Math.min(40000.0, heat - MIN_HEAT);
			double used = raiser.boil(want);
			heat -= used;
			// Back to watts per second for the readings.
			boiling = used / 0.05;
		}
		raiser.pushUp(level, worldPosition);

		// Active while either sunlight is arriving or steam is being raised.
		setActive(incoming > 0 || boiling > 0);
		setChanged();
	}

	/** Joules of salt */
	public double heat() {
		return heat;
	}

	@Override
	public void describe(Layout out) {
		out.tank("water", raiser.water());
		out.tank("steam", raiser.steam());
		out.gauge("salt", heat / STORE, 0xFFE8862A, Format.heat(heat));

		if (raiser.water().isEmpty()) out.status("no_water", Inspection.Tone.WARNING);
		else if (boiling > 0) out.status("raising_steam", Inspection.Tone.GOOD);
		else if (incoming > 0) out.status("heating", Inspection.Tone.NORMAL);
		else out.status("cold", Inspection.Tone.DIM);

		out.reading("sunlight_in", Format.power(incoming), incoming > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
		out.reading("heliostats", String.valueOf(mirrors), Inspection.Tone.NORMAL);
		// The boiling watts are turned back into joules per tick and divided by 2600 to give the
		// flow.
		out.reading("steam_made", Format.flow(boiling * 0.05 / SteamRaiser.JOULES_PER_MB), Inspection.Tone.NORMAL);
	}

	@Override public @Nullable FluidHandler fluidHandler(@Nullable Direction side) { return fluids; }

	@Override protected void writeState(FriendlyByteBuf buf) {
		writeTank(buf, raiser.water());
		writeTank(buf, raiser.steam());
		buf.writeDouble(heat);
		buf.writeDouble(incoming);
		buf.writeDouble(boiling);
		buf.writeVarInt(mirrors);
	}

	@Override protected void readState(FriendlyByteBuf buf) {
		readTank(buf, raiser.water());
		readTank(buf, raiser.steam());
		heat = buf.readDouble();
		incoming = buf.readDouble();
		boiling = buf.readDouble();
		mirrors = buf.readVarInt();
	}

	/**
	 * incoming, boiling and mirrors are not saved and stay zero until the next tick.
	 */
	@Override protected void load(CompoundTag t, DataContext c) {
		raiser.water().load(t, "Water");
		raiser.steam().load(t, "Steam");
		heat = t.getDouble("Heat");
	}
	@Override protected void save(CompoundTag t, DataContext c) {
		raiser.water().save(t, "Water");
		raiser.steam().save(t, "Steam");
		t.putDouble("Heat", heat);
	}
}
