/*
 * Acts as an unlimited energy source. Each server tick it offers PUSH FE to the handler on each of
 * the six neighbouring faces. To neighbours that query it, it exposes one shared handler that
 * always reports full and gives out any amount asked for. It keeps no state, so its data and sync
 * hooks are empty.
 */
package dev.criticality.content.machine.creative;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.transfer.CapabilityHost;
import dev.criticality.transfer.EnergyHandler;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Feeds every neighbouring energy handler that accepts insertion {@link #PUSH} FE per
 * tick, however much it already holds.
 */
public class CreativePowerSupplyBlockEntity extends BaseBlockEntity implements CapabilityHost {
    /**
     * Inserted with one call per side per tick. The target decides how much it takes, and the
     * returned amount is not used.
     */
    private static final long PUSH = 1_000_000L;

    /**
     * Reports {@link Integer#MAX_VALUE} as stored and capacity, accepts nothing, and
     * hands back whatever is asked for.
     */
    private static final EnergyHandler ENDLESS = new EnergyHandler() {
        @Override
        public long stored() {
            // Returned as a long but holds the int maximum, 2,147,483,647, for both stored and
            // capacity.
            return Integer.MAX_VALUE;
        }

        @Override
        public long capacity() {
            return Integer.MAX_VALUE;
        }

        @Override
        public long insert(long amount, boolean simulate) {
            return 0;
        }

        @Override
        public long extract(long amount, boolean simulate) {
            // Gives out the full request, and a negative request yields 0.
            return Math.max(0, amount);
        }

        @Override
        public boolean canInsert() {
            // Callers that check canInsert, as serverTick does here, never push energy into this
            // supply.
            return false;
        }
    };

    public CreativePowerSupplyBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.CREATIVE_POWER_SUPPLY_TYPE.get(), pos, state);
    }

    public void serverTick() {
        // Covers all six directions, and each neighbour is queried on the face that touches this
        // block.
        for (Direction side : Direction.values()) {
            EnergyHandler target = Caps.energy(level, worldPosition.relative(side), side.getOpposite());
            // Another creative supply needs no filling.
            if (target == null || target == ENDLESS || !target.canInsert()) {
                continue;
            }
            target.insert(PUSH, false);
        }
    }

    @Override
    public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
        // The same handler serves every side of every supply block.
        return ENDLESS;
    }

    /**
     * This block has no fields to save or sync.
     */
    @Override
    protected void readData(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
    }
}
