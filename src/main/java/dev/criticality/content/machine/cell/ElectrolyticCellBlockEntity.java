/*
 * Runs an electrolytic cell. Each server tick checks the heavy water tank, the water amount and
 * the energy buffer, in that order, and only when all three pass does it spend water and energy,
 * add hydrogen and advance the heavy water counter. After that step both output tanks push into
 * neighbours, heavy water upward and hydrogen sideways. The same tanks and buffer are exposed to
 * neighbours as handlers, written into the menu buffer for the screen, and saved to NBT together
 * with the progress counter. Client ticks only play a looping sound and spawn bubbles while the
 * active flag is set.
 */
package dev.criticality.content.machine.cell;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.TankGroup;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Electrolytic Cell. Water and electricity in, heavy water and hydrogen out.
 *
 * <p>Every running tick it costs {@link #WATER_PER_TICK} mB of water and
 * {@link #ENERGY_PER_TICK} FE and yields {@link #HYDROGEN_PER_TICK} mB of hydrogen
 * (capped at the tank's capacity). Heavy water accumulates at one mB per
 * {@link #TICKS_PER_MB} running ticks.
 */
public class ElectrolyticCellBlockEntity extends MachineBlockEntity implements Inspectable {
    public static final int WATER_CAPACITY = 8000;
    public static final int HEAVY_WATER_CAPACITY = 4000;

    public static final long ENERGY_CAPACITY = 20_000L;
    public static final long ENERGY_PER_TICK = 100L;
    public static final int WATER_PER_TICK = 50;
    /**
     * Worked rates: four running ticks spend 200 mB of water and 400 FE, and give 68 mB of
     * hydrogen and 1 mB of heavy water, so each mB of heavy water costs 200 mB of water.
     */
    public static final int TICKS_PER_MB = 4;
    /**
     * Upper bound in mB for one push to one neighbour. Hydrogen can leave through four sides, so
     * up to 1000 mB of it can leave per tick.
     */
    private static final int PUSH = 250;

    public static final int HYDROGEN_CAPACITY = 8000;

    public static final int HYDROGEN_PER_TICK = 17;

    public enum Status { RUNNING, NO_POWER, NO_WATER, TANK_FULL }

    /**
     * Accepts both plain water and demineralized water, and marks the block entity dirty whenever
     * the contents change.
     */
    private final FluidTank water = new FluidTank(WATER_CAPACITY,
            f -> f.isSame(Fluids.WATER) || ModFluids.DEMINERALIZED_WATER.is(f), this::setChanged);

    // Output-only tanks.
    private final FluidTank heavyWater = new FluidTank(HEAVY_WATER_CAPACITY, ModFluids.HEAVY_WATER::is, this::setChanged);
    private final FluidTank hydrogen = new FluidTank(HYDROGEN_CAPACITY, ModFluids.HYDROGEN::is, this::setChanged);
    /**
     * Water is the only input of the group that neighbours see, and both products are its outputs.
     */
    private final TankGroup fluids = new TankGroup().input(water).output(heavyWater).output(hydrogen);

    private final EnergyStorage energy = new EnergyStorage(ENERGY_CAPACITY, 2_000L, 0L, this::setChanged);

    /**
     * Counts running ticks toward the next mB of heavy water and stays between 0 and TICKS_PER_MB
     * minus 1 between ticks. It is saved, so a partial count survives a reload.
     */
    private int progress;
    /**
     * Not saved to NBT, so after loading it reads NO_WATER until the first server tick or a menu
     * update sets it.
     */
    private Status status = Status.NO_WATER;

    public ElectrolyticCellBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.ELECTROLYTIC_CELL_TYPE.get(), pos, state);
    }

    // ------------------------------------------------------------------ tick

    @Override
    protected void serverTick() {
        // The order matters: check that everything is ready, then spend. A full
        // tank must not consume the water it is not going to store.
        if (heavyWater.space() <= 0) {
            status = Status.TANK_FULL;
        } else if (water.amount() < WATER_PER_TICK) {
            status = Status.NO_WATER;
        } else if (!energy.consume(ENERGY_PER_TICK)) {
            // Reached only when there is enough water, so energy is consumed only on ticks that
            // will also drain water. A false result from consume gives NO_POWER.
            status = Status.NO_POWER;
        } else {
            status = Status.RUNNING;
            water.drain(WATER_PER_TICK, false);
            // Hydrogen is clamped instead of stopping the cell: at 7990 mB, 7990 + 17 = 8007
            // becomes 8000 and the extra 7 mB is not stored.
            hydrogen.set(ModFluids.HYDROGEN.get(), Math.min(HYDROGEN_CAPACITY, hydrogen.amount() + HYDROGEN_PER_TICK));

            // Heavy water is the rare product: one mB every TICKS_PER_MB running ticks.
            progress++;
            if (progress >= TICKS_PER_MB) {
                progress = 0;
                // Space was checked at the top of the tick, so adding one mB stays within
                // capacity.
                heavyWater.set(ModFluids.HEAVY_WATER.get(), heavyWater.amount() + 1);
            }
        }

        // Pushes run every tick whatever the status, so a full heavy water tank can drain and the
        // cell can resume on a later tick.
        pushHeavyWater();
        pushHydrogen();
        // The active flag is what clientTick reads to play sound and spawn bubbles.
        setActive(status == Status.RUNNING);
        setChanged();
    }

    /** Heavy water leaves upward, into the block above. */
    private void pushHeavyWater() {
        if (heavyWater.isEmpty()) {
            return;
        }
        // The block above is asked for the handler on its DOWN face, the face that touches this
        // cell.
        FluidHandler above = Caps.fluids(level, worldPosition.above(), Direction.DOWN);
        if (above != null) {
            // Offers at most PUSH mB, then drains exactly the amount the neighbour reported
            // taking.
            int accepted = above.fill(heavyWater.fluid(), Math.min(PUSH, heavyWater.amount()), false);
            if (accepted > 0) {
                heavyWater.drain(accepted, false);
            }
        }
    }

    private void pushHydrogen() {
        // Sides are tried in Direction.Plane.HORIZONTAL order, and each is offered up to PUSH mB
        // of whatever remains. The loop stops as soon as the tank is empty.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (hydrogen.isEmpty()) {
                return;
            }
            FluidHandler target = Caps.fluids(level, worldPosition.relative(side), side.getOpposite());
            if (target == null) {
                continue;
            }
            int accepted = target.fill(hydrogen.fluid(), Math.min(PUSH, hydrogen.amount()), false);
            if (accepted > 0) {
                hydrogen.drain(accepted, false);
            }
        }
    }

    @Override
    protected void clientTick() {
        // Volume is 0.5 while active and 0 otherwise, and the pitch stays at 1.
        SoundHooks.loop(this, "cell", ModSounds.ELECTROLYSIS, c -> c.isActive() ? 0.5 : 0.0, c -> 1.0);
        // About one tick in three spawns a bubble over the middle half of the top face, just above
        // it, rising at 0.03.
        if (isActive() && level.random.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.BUBBLE_POP,
                    worldPosition.getX() + 0.25 + level.random.nextDouble() * 0.5, worldPosition.getY() + 1.02,
                    worldPosition.getZ() + 0.25 + level.random.nextDouble() * 0.5, 0, 0.03, 0);
        }
    }

    // ---------------------------------------------------------------- inspect

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        // Status names are lowercased with Locale.ROOT so the translation key does not depend on
        // the system language. For example, NO_POWER gives the key ending in status.no_power.
        out.word("status", Inspection.full("gui.criticality.cell.status." + status.name().toLowerCase(Locale.ROOT)),
                status == Status.RUNNING ? Inspection.Tone.GOOD : Inspection.Tone.WARNING);
        Inspector.tank(out, water.fluid(0), water.capacity());
        Inspector.tank(out, heavyWater.fluid(0), heavyWater.capacity());
        Inspector.tank(out, hydrogen.fluid(0), hydrogen.capacity());
        // The buffer line turns to a warning only when no energy at all is stored.
        out.text("buffer", Inspector.of(energy.stored(), energy.capacity(), "FE"),
                energy.stored() > 0 ? Inspection.Tone.NORMAL : Inspection.Tone.WARNING);
    }

    // ------------------------------------------------------------- accessors

    public FluidTank water() {
        return water;
    }

    public FluidTank heavyWater() {
        return heavyWater;
    }

    public FluidTank hydrogen() {
        return hydrogen;
    }

    public EnergyStorage energy() {
        return energy;
    }

    public Status status() {
        return status;
    }

    // ----------------------------------------------------------- CapabilityHost

    @Override
    @Nullable
    public FluidHandler fluidHandler(@Nullable Direction side) {
        // Returns the same group for every side, including a null side.
        return fluids;
    }

    @Override
    @Nullable
    public EnergyHandler energyHandler(@Nullable Direction side) {
        // Returns the cell's own buffer for every side.
        return energy;
    }

    // -------------------------------------------------------------------- menu

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ElectrolyticCellMenu(containerId, inventory, this);
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // The buffer carries no field names, so this order must match readMenuData exactly.
        writeTank(buf, water);
        writeTank(buf, heavyWater);
        writeTank(buf, hydrogen);
        buf.writeVarLong(energy.stored());
        buf.writeEnum(status);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        readTank(buf, water);
        readTank(buf, heavyWater);
        readTank(buf, hydrogen);
        energy.setStored(buf.readVarLong());
        status = buf.readEnum(Status.class);
    }

    private static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
        // Each tank is sent as its fluid's registry id string followed by its amount.
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    private static void readTank(FriendlyByteBuf buf, FluidTank tank) {
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        // An id that fails to parse becomes the empty fluid instead of causing an error.
        Fluid fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
        tank.set(fluid, buf.readVarInt());
    }

    // ------------------------------------------------------------------- data

    @Override
    protected void readData(CompoundTag tag, DataContext ctx) {
        water.load(tag, "Water");
        heavyWater.load(tag, "HeavyWater");
        hydrogen.load(tag, "Hydrogen");
        energy.load(tag, "Energy");
        // getInt yields 0 when Progress is absent, so a tag without it starts the count at zero.
        progress = tag.getInt("Progress");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext ctx) {
        water.save(tag, "Water");
        heavyWater.save(tag, "HeavyWater");
        hydrogen.save(tag, "Hydrogen");
        energy.save(tag, "Energy");
        tag.putInt("Progress", progress);
    }

    /**
     * This machine sends nothing extra when syncing.
     */
    @Override
    protected void writeSync(CompoundTag tag, DataContext ctx) {
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext ctx) {
    }
}
