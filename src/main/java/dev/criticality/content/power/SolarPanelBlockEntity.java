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
 * Sixteen square metres, lying flat, converting the sunlight falling on it. It reports when it
 * is shaded or when there is no sun.
 */
public class SolarPanelBlockEntity extends GeneratorBlockEntity {
	/** Panel area in square metres */
	public static final double AREA = 16;

	/** What the cell under the panel is made of, which sets its efficiency */
	public enum Cell {
		AMORPHOUS(0.070),
		POLYCRYSTALLINE(0.150),
		MONOCRYSTALLINE(0.200),
		MULTIJUNCTION(0.310);

		public final double efficiency;

		Cell(double efficiency) {
			this.efficiency = efficiency;
		}
	}

	/** W/m², refreshed once a second rather than every tick */
	private double irradiance;
	/** Something between the panel and the sky, looked at the same time as above */
	private boolean shaded;

	public SolarPanelBlockEntity(BlockPos pos, BlockState state) {
		super(ModPower.SOLAR_PANEL_TYPE.get(), pos, state, 4000L, 64L);
	}

	public Cell cell() {
		// A block that is not a SolarPanelBlock falls back to the weakest cell.
		return getBlockState().getBlock() instanceof SolarPanelBlock panel ? panel.cell()
				: Cell.AMORPHOUS;
	}

	@Override
	public boolean hasScreen() {
		return false;
	}

	@Override
	protected double generate() {
		// Refresh once a second, staggered by position so panels do not all check on the same
		// tick, and every tick for the first two seconds of the world.
		if (level.getGameTime() % 20 == Math.floorMod(worldPosition.asLong(), 20)
				|| level.getGameTime() < 40) {
			shaded = !Sky.open(level, worldPosition);
			// Shade forces irradiance to 0 before cloud or sun angle are looked at.
			irradiance = shaded ? 0 : Sunlight.horizontal(Sky.elevation(level), Sky.cloud(level, worldPosition));
		}
		// For example, 1000 W/m² on 16 m² at 0.15 efficiency gives 2400.
		return irradiance * AREA * cell().efficiency;
	}

	@Override
	protected void describeMore(Layout out) {
		if (shaded) out.status("shaded", Inspection.Tone.WARNING);
		else if (irradiance <= 0) out.status("night", Inspection.Tone.DIM);
		else out.status("generating", Inspection.Tone.GOOD);
		out.reading("sunlight", Format.irradiance(irradiance), Inspection.Tone.NORMAL);
		out.reading("efficiency", Format.percent(cell().efficiency), Inspection.Tone.NORMAL);
	}

	@Override protected void writeState(FriendlyByteBuf buf) {
		buf.writeDouble(irradiance);
		buf.writeBoolean(shaded);
	}
	@Override protected void readState(FriendlyByteBuf buf) {
		irradiance = buf.readDouble();
		shaded = buf.readBoolean();
	}

	/** Checks the shade again on the server when inspected */
	@Override
	public void inspect(Inspection out, BlockPos looked) {
		// Only the server re-checks the shade; on the client it keeps the value from the last menu
		// sync.
		if (level != null && !level.isClientSide)
			shaded = !Sky.open(level, worldPosition);
		super.inspect(out, looked);
	}

	/**
	 * Nothing is saved; the readings come back when the next refresh runs after load.
	 */
	@Override protected void load(CompoundTag tag, DataContext ctx) {}
	@Override protected void save(CompoundTag tag, DataContext ctx) {}
}
