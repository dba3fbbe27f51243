package dev.criticality.content.power;

import dev.criticality.core.power.Sunlight;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.util.Format;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A panel on a pivot that points itself at the sun, so it collects the tracked irradiance
 * rather than what falls on a flat panel.
 */
public class SolarTrackerBlockEntity extends GeneratorBlockEntity {
	/** Panel area in square metres */
	public static final double AREA = 25;

	/** The monocrystalline cell's efficiency */
	public static final double EFFICIENCY = SolarPanelBlockEntity.Cell.MONOCRYSTALLINE.efficiency;

	/** Radians. The furthest the pivot tilts either way. */
	public static final double MAX_TILT = Math.toRadians(75);

	private double irradiance;
	private boolean shaded;

	public SolarTrackerBlockEntity(BlockPos pos, BlockState state) {
		super(ModPower.SOLAR_TRACKER_TYPE.get(), pos, state, 8000, 128);
	}

	@Override public boolean hasScreen() { return false; }

	@Override
	protected double generate() {
		if (level.getGameTime() % 20 == Math.floorMod(worldPosition.asLong(), 20)
				|| level.getGameTime() < 40) {
			// Looks from two blocks up, so the pivot's own block above the base does not count as
			// shade.
			shaded = !Sky.open(level, worldPosition.above());
			irradiance = shaded ? 0 : Sunlight.tracked(Sky.elevation(level), Sky.cloud(level, worldPosition));
		}
		// For example, 800 W/m² on 25 m² at 0.20 gives 4000.
		return irradiance * AREA * EFFICIENCY;
	}

	/** Where it points, in radians off level, for a time of day: clamped to {@link #MAX_TILT},
	 * and flat while the sun is down. */
	public static double tilt(double timeOfDay) {
		double a = 2 * Math.PI * timeOfDay;
		// atan2 keeps the angle in (-π, π]; the cos check below then treats only the half-day with
		// cos above 0 as daytime.
		double elevation = Math.atan2(Math.sin(a), Math.cos(a));
		if (Math.cos(a) <= 0) return 0;
		// Clamped to ±75°; at noon, with elevation π/2, it tilts to 75°.
		return Math.max(-MAX_TILT, Math.min(MAX_TILT, elevation));
	}

	@Override
	protected void describeMore(Layout out) {
		if (shaded) out.status("shaded", Inspection.Tone.WARNING);
		else if (irradiance <= 0) out.status("stowed", Inspection.Tone.DIM);
		else out.status("tracking", Inspection.Tone.GOOD);
		out.reading("sunlight", Format.irradiance(irradiance), Inspection.Tone.NORMAL);
	}

	@Override protected void writeState(FriendlyByteBuf buf) {
		buf.writeDouble(irradiance);
		buf.writeBoolean(shaded);
	}
	@Override protected void readState(FriendlyByteBuf buf) {
		irradiance = buf.readDouble();
		shaded = buf.readBoolean();
	}

	@Override protected void load(CompoundTag t, DataContext c) {}
	@Override protected void save(CompoundTag t, DataContext c) {}
}
