/*
 * Turns heat from molten blocks around and below the cell into steam through a SteamRaiser, then
 * pushes the steam upward. A periodic survey rebuilds the list of lava sources and the capped heat
 * rate. Each tick that rate, as joules per tick, is offered to the raiser, and whatever it accepts
 * counts as drawn and adds to a running total. When the total passes the cooling threshold, one
 * random surveyed lava source becomes magma and the bore is resurveyed, so heat falls as the
 * ground is used. Only the tanks and the running total are saved.
 */
package dev.criticality.content.power;

import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Geothermal cell: lava and magma in the bore around and below the block heat water into
 * steam. A lava source gives 25 kW, flowing lava or a magma block 6 kW, capped at 400 kW.
 * Once enough heat has been drawn out, a random lava source cools into a magma block.
 */
public class GeothermalBlockEntity extends PowerMachineBlockEntity {
    public static final double LAVA = 25_000.0;
    public static final double WARM = 6_000.0;
    /**
     * Equal to 16 lava sources; the surveyed bore holds up to 100 blocks.
     */
    public static final double MAX_HEAT = 400_000.0;
    /** Thermal energy drawn before a lava source cools into a magma block. */
    public static final double COOLING_ENERGY = 500_000_000.0;
    public static final int TANK = 8_000;

    private final SteamRaiser raiser = new SteamRaiser(TANK, this::setChanged);
    private final TankGroup fluids = new TankGroup().input(raiser.water()).output(raiser.steam());

    /**
     * Positions of lava sources from the last survey, which are the candidates for cooling.
     */
    private final List<BlockPos> lava = new ArrayList<>();
    private double source;
    private double drawn;
    /**
     * Joules drawn since the last source cooled; the excess carries over and is saved.
     */
    private double extracted;

    public GeothermalBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.GEOTHERMAL_TYPE.get(), pos, state);
    }

    @Override
    protected void serverTick() {
        // Scan the bore every couple of seconds, not every tick.
        if (level.getGameTime() % 40 == Math.floorMod(worldPosition.asLong(), 40)
                || level.getGameTime() < 20) {
            survey();
        }

        drawn = 0;
        if (source > 0 && raiser.canBoil()) {
            // Joules per tick: source watts times 0.05 s.
            double joules = source * 0.05;
            double used = raiser.boil(joules);
            // Watts actually used, which falls below source when the raiser accepts less than it
            // is offered.
            drawn = used / 0.05;
            extracted += used;
            // At 400 kW fully used, 20,000 J per tick reaches 500 MJ after 25,000 ticks. With no
            // lava sources left, the total keeps growing but nothing cools, and only magma or
            // flowing lava supplies heat.
            if (extracted >= COOLING_ENERGY && !lava.isEmpty()) {
                extracted -= COOLING_ENERGY;
                BlockPos pos = lava.get(level.random.nextInt(lava.size()));
                level.setBlockAndUpdate(pos, Blocks.MAGMA_BLOCK.defaultBlockState());
                // Resurveying at once drops the cooled source's 25 kW and adds 6 kW for the new
                // magma block.
                survey();
            }
        }
        raiser.pushUp(level, worldPosition);
        setActive(drawn > 0);
        setChanged();
    }

    /** Survey the bore below the block and convert what is molten into a heat source. */
    private void survey() {
        lava.clear();
        double watts = 0;
        // The box runs from two blocks out on each side and three below, up to the cell's own
        // layer: 5×4×5 positions.
        BlockPos from = worldPosition.offset(-2, -3, -2);
        BlockPos to = worldPosition.offset(2, 0, 2);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            BlockState state = level.getBlockState(pos);
            FluidState fluid = state.getFluidState();
            if (fluid.is(FluidTags.LAVA)) {
                if (fluid.isSource()) {
                    watts += LAVA;
                    // betweenClosed reuses one mutable position, so it has to be copied before it
                    // is stored.
                    lava.add(pos.immutable());
                } else {
                    watts += WARM;
                }
            } else if (state.is(Blocks.MAGMA_BLOCK)) {
                watts += WARM;
            }
        }
        // For example, 3 sources and 2 magma blocks give 87 kW, while 20 sources would give 500
        // kW, which is capped at 400 kW.
        source = Math.min(MAX_HEAT, watts);
    }

    @Override
    public void describe(PowerPanel.Layout out) {
        out.tank("water", raiser.water());
        out.tank("steam", raiser.steam());
        out.gauge("ground_heat", source / MAX_HEAT, 0xFFD8582A, Format.power(source));
        if (source <= 0) {
            out.status("no_heat", Inspection.Tone.WARNING);
        } else if (raiser.water().isEmpty()) {
            out.status("no_water", Inspection.Tone.WARNING);
        } else if (drawn > 0) {
            out.status("raising_steam", Inspection.Tone.GOOD);
        } else {
            out.status("idle", Inspection.Tone.DIM);
        }
        out.reading("ground_heat", Format.power(source),
                source > 0 ? Inspection.Tone.NORMAL : Inspection.Tone.WARNING);
        // Millibuckets of steam per tick: joules per tick divided by SteamRaiser's joules per
        // millibucket.
        out.reading("steam_made", Format.flow(drawn * 0.05 / SteamRaiser.JOULES_PER_MB), Inspection.Tone.NORMAL);
        out.reading("drawn_down", Format.heat(extracted), Inspection.Tone.DIM);
    }

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    protected void writeState(FriendlyByteBuf buf) {
        writeTank(buf, raiser.water());
        writeTank(buf, raiser.steam());
        buf.writeDouble(source);
        buf.writeDouble(drawn);
        buf.writeDouble(extracted);
    }

    @Override
    protected void readState(FriendlyByteBuf buf) {
        readTank(buf, raiser.water());
        readTank(buf, raiser.steam());
        source = buf.readDouble();
        drawn = buf.readDouble();
        extracted = buf.readDouble();
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        raiser.water().load(tag, "Water");
        raiser.steam().load(tag, "Steam");
        // source and the lava list are not saved, so they stay empty until the next survey.
        extracted = tag.getDouble("Extracted");
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        raiser.water().save(tag, "Water");
        raiser.steam().save(tag, "Steam");
        tag.putDouble("Extracted", extracted);
    }
}
