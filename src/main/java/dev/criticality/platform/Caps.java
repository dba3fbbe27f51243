/*
 * Links Criticality's engine handlers for energy, fluids and items with NeoForge capabilities in
 * both directions. register must run with the RegisterCapabilitiesEvent. It attaches providers to
 * the mod's block entity types, and those providers wrap a CapabilityHost's handlers in
 * EnergyAdapter, FluidAdapter or ItemAdapter. The energy, fluids and items lookups go the other
 * way: they return a host's handler directly or wrap a found NeoForge capability as ForeignEnergy,
 * ForeignFluids or ForeignItems. Across the two sides, energy is clamped between long and int,
 * fluids convert between FluidAmount and FluidStack, and item stacks pass through unchanged.
 */
package dev.criticality.platform;

import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.RegEntry;
import dev.criticality.transfer.CapabilityHost;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.ItemHandler;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Bridges Criticality's {@link CapabilityHost} block entities and foreign NeoForge
 * capabilities onto {@link EnergyHandler}, {@link FluidHandler} and
 * {@link ItemHandler}. A block entity implementing CapabilityHost wins over any
 * registered NeoForge capability.
 */
public final class Caps
{
    private Caps()
    {
    }

    /**
     * Registers capability providers for every Criticality block entity type.
     */
    public static void register(RegisterCapabilitiesEvent event)
    {
        // The same three providers are registered for every type. Whether a block entity
        // implements CapabilityHost is only checked when a capability is queried, so a type whose
        // block entities don't implement it yields null for all three.
        for (RegEntry<? extends BlockEntityType<?>> entry : ModBlockEntities.all())
        {
            BlockEntityType<?> type = entry.get();
            // Passing the type through registerFor binds the wildcard to the type variable BE, so
            // registerBlockEntity can accept it.
            Caps.registerFor(event, type);
        }
    }

    private static <BE extends BlockEntity> void registerFor(RegisterCapabilitiesEvent event,
            BlockEntityType<BE> type)
    {
        // Each provider asks the host for the handler on the queried side, which may be null. A
        // null handler becomes null, meaning no capability on that side. Otherwise the handler is
        // wrapped in a new adapter on each query.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, type,
                (be, side) -> be instanceof CapabilityHost host
                        ? Optional.ofNullable(host.energyHandler(side)).map(EnergyAdapter::new).orElse(null)
                        : null);
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type,
                (be, side) -> be instanceof CapabilityHost host
                        ? Optional.ofNullable(host.fluidHandler(side)).map(FluidAdapter::new).orElse(null)
                        : null);
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                (be, side) -> be instanceof CapabilityHost host
                        ? Optional.ofNullable(host.itemHandler(side)).map(ItemAdapter::new).orElse(null)
                        : null);
    }

    /**
     * The energy handler exposed by the block at the given position, or null.
     */
    @Nullable
    public static EnergyHandler energy(Level level, BlockPos pos, @Nullable Direction side)
    {
        // A CapabilityHost is answered directly, even when it returns null, so a null from a host
        // is never replaced by a NeoForge lookup. This also avoids wrapping the host's handler in
        // EnergyAdapter and then again in ForeignEnergy.
        if (level.getBlockEntity(pos) instanceof CapabilityHost host)
        {
            return host.energyHandler(side);
        }
        // Any other block goes through NeoForge's capability lookup, and a storage that is found
        // is wrapped so its int amounts appear as longs.
        IEnergyStorage storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, side);
        return storage == null ? null : new ForeignEnergy(storage);
    }

    /**
     * The fluid handler exposed by the block at the given position, or null.
     */
    @Nullable
    public static FluidHandler fluids(Level level, BlockPos pos, @Nullable Direction side)
    {
        // Uses the same order as energy: a host answers first, and only then is the NeoForge fluid
        // capability looked up and wrapped.
        if (level.getBlockEntity(pos) instanceof CapabilityHost host)
        {
            return host.fluidHandler(side);
        }
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, side);
        return handler == null ? null : new ForeignFluids(handler);
    }

    /**
     * The item handler exposed by the block at the given position, or null.
     */
    @Nullable
    public static ItemHandler items(Level level, BlockPos pos, @Nullable Direction side)
    {
        // Uses the same order as energy: a host answers first, then NeoForge's item capability.
        if (level.getBlockEntity(pos) instanceof CapabilityHost host)
        {
            return host.itemHandler(side);
        }
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        return handler == null ? null : new ForeignItems(handler);
    }

    /**
     * Clamps rather than wraps: 5_000_000_000L becomes 2_147_483_647 and -5_000_000_000L becomes
     * -2_147_483_648, whereas a plain cast would wrap 5_000_000_000L to 705_032_704.
     */
    private static int toInt(long value)
    {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * An empty FluidAmount always becomes the shared FluidStack.EMPTY; otherwise a new stack is
     * built with that fluid and amount and no data components.
     */
    private static FluidStack toStack(FluidAmount amount)
    {
        return amount.isEmpty() ? FluidStack.EMPTY : new FluidStack(amount.fluid(), amount.amount());
    }

    private static IFluidHandler.FluidAction action(boolean simulate)
    {
        return simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE;
    }

    /**
     * Presents an engine {@link EnergyHandler} as NeoForge's {@link IEnergyStorage}.
     */
    private record EnergyAdapter(EnergyHandler handler) implements IEnergyStorage
    {
        @Override
        public int receiveEnergy(int maxReceive, boolean simulate)
        {
            // Requests of zero or less, and handlers that refuse insertion, return 0 without
            // calling insert. The long that insert returns is clamped to int.
            return maxReceive <= 0 || !this.handler.canInsert() ? 0
                    : Caps.toInt(this.handler.insert(maxReceive, simulate));
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate)
        {
            // Uses the same guards as receiveEnergy, but checks canExtract.
            return maxExtract <= 0 || !this.handler.canExtract() ? 0
                    : Caps.toInt(this.handler.extract(maxExtract, simulate));
        }

        @Override
        public int getEnergyStored()
        {
            // An engine handler storing more than Integer.MAX_VALUE reports Integer.MAX_VALUE
            // here, and so does capacity.
            return Caps.toInt(this.handler.stored());
        }

        @Override
        public int getMaxEnergyStored()
        {
            return Caps.toInt(this.handler.capacity());
        }

        @Override
        public boolean canExtract()
        {
            return this.handler.canExtract();
        }

        @Override
        public boolean canReceive()
        {
            return this.handler.canInsert();
        }
    }

    /**
     * Presents NeoForge's {@link IEnergyStorage} as an engine {@link EnergyHandler}.
     */
    private record ForeignEnergy(IEnergyStorage storage) implements EnergyHandler
    {
        @Override
        public long stored()
        {
            // NeoForge's int values widen to long without loss.
            return this.storage.getEnergyStored();
        }

        @Override
        public long capacity()
        {
            return this.storage.getMaxEnergyStored();
        }

        @Override
        public long insert(long amount, boolean simulate)
        {
            // The long request is clamped before the int call, so asking for 3_000_000_000 offers
            // only 2_147_483_647, and the accepted int is widened back to long.
            return amount <= 0 || !this.storage.canReceive() ? 0
                    : this.storage.receiveEnergy(Caps.toInt(amount), simulate);
        }

        @Override
        public long extract(long amount, boolean simulate)
        {
            return amount <= 0 || !this.storage.canExtract() ? 0
                    : this.storage.extractEnergy(Caps.toInt(amount), simulate);
        }

        @Override
        public boolean canInsert()
        {
            return this.storage.canReceive();
        }

        @Override
        public boolean canExtract()
        {
            return this.storage.canExtract();
        }
    }

    /**
     * Presents an engine {@link FluidHandler} as NeoForge's {@link IFluidHandler}.
     */
    private record FluidAdapter(FluidHandler handler) implements IFluidHandler
    {
        /**
         * Tank indices and capacities pass through unchanged; only the contents convert between
         * FluidAmount and FluidStack.
         */
        @Override
        public int getTanks()
        {
            return this.handler.tanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank)
        {
            return Caps.toStack(this.handler.fluid(tank));
        }

        @Override
        public int getTankCapacity(int tank)
        {
            return this.handler.capacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack)
        {
            // Stacks carrying data components are never accepted.
            return stack.isComponentsPatchEmpty() && this.handler.isValid(tank, stack.getFluid());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action)
        {
            // Empty stacks and stacks with data components fill 0, which matches isFluidValid.
            // Only the fluid and amount reach the engine's fill, and its int result is returned as
            // it is.
            return resource.isEmpty() || !resource.isComponentsPatchEmpty() ? 0
                    : this.handler.fill(resource.getFluid(), resource.getAmount(), action.simulate());
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action)
        {
            // Drains by resource apply the same component rule as fill; the engine drains by fluid
            // type and amount.
            if (resource.isEmpty() || !resource.isComponentsPatchEmpty())
            {
                return FluidStack.EMPTY;
            }
            return Caps.toStack(this.handler.drain(resource.getFluid(), resource.getAmount(), action.simulate()));
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action)
        {
            // Drains by amount let the engine choose which fluid comes out; its result converts to
            // a stack like getFluidInTank.
            return Caps.toStack(this.handler.drain(maxDrain, action.simulate()));
        }
    }

    /**
     * Presents NeoForge's {@link IFluidHandler} as an engine {@link FluidHandler}.
     */
    private record ForeignFluids(IFluidHandler handler) implements FluidHandler
    {
        @Override
        public int tanks()
        {
            return this.handler.getTanks();
        }

        @Override
        public FluidAmount fluid(int tank)
        {
            // Any data components on the foreign stack are dropped; only the fluid and amount go
            // into the FluidAmount.
            FluidStack stack = this.handler.getFluidInTank(tank);
            return FluidAmount.of(stack.getFluid(), stack.getAmount());
        }

        @Override
        public int capacity(int tank)
        {
            return this.handler.getTankCapacity(tank);
        }

        @Override
        public boolean isValid(int tank, Fluid fluid)
        {
            // NeoForge's validity check takes a stack, not a fluid, so the check uses a 1000-unit
            // stack of the fluid.
            return this.handler.isFluidValid(tank, new FluidStack(fluid, 1000));
        }

        @Override
        public int fill(Fluid fluid, int amount, boolean simulate)
        {
            // Amounts of zero or less return 0 without calling the foreign handler.
            return amount <= 0 ? 0 : this.handler.fill(new FluidStack(fluid, amount), Caps.action(simulate));
        }

        @Override
        public FluidAmount drain(int amount, boolean simulate)
        {
            // Simulate first so that fluids carrying data components are refused
            // before anything is actually drained.
            FluidStack preview = this.handler.drain(amount, IFluidHandler.FluidAction.SIMULATE);
            if (preview.isEmpty() || !preview.isComponentsPatchEmpty())
            {
                return FluidAmount.EMPTY;
            }
            // When simulating, the preview is the result. Otherwise the same amount is drained
            // again with EXECUTE, and the result of that second call is what is returned.
            FluidStack drained = simulate ? preview
                    : this.handler.drain(amount, IFluidHandler.FluidAction.EXECUTE);
            return FluidAmount.of(drained.getFluid(), drained.getAmount());
        }

        @Override
        public FluidAmount drain(Fluid fluid, int amount, boolean simulate)
        {
            // Unlike the amount-only drain, this takes no simulated preview and checks no data
            // components. The request stack carries no data components and goes straight to the
            // foreign handler.
            FluidStack drained = this.handler.drain(new FluidStack(fluid, amount), Caps.action(simulate));
            return FluidAmount.of(drained.getFluid(), drained.getAmount());
        }
    }

    /**
     * Presents an engine {@link ItemHandler} as NeoForge's {@link IItemHandler}.
     */
    private record ItemAdapter(ItemHandler handler) implements IItemHandler
    {
        /**
         * Every method forwards to the matching slot operation with its arguments and results
         * unchanged, so unlike energy and fluids, items need no conversion.
         */
        @Override
        public int getSlots()
        {
            return this.handler.slots();
        }

        @Override
        public ItemStack getStackInSlot(int slot)
        {
            return this.handler.stack(slot);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate)
        {
            return this.handler.insert(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate)
        {
            return this.handler.extract(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot)
        {
            return this.handler.slotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack)
        {
            return this.handler.isValid(slot, stack);
        }
    }

    /**
     * Presents NeoForge's {@link IItemHandler} as an engine {@link ItemHandler}.
     */
    private record ForeignItems(IItemHandler handler) implements ItemHandler
    {
        /**
         * Delegates as plainly as ItemAdapter does, in the opposite direction.
         */
        @Override
        public int slots()
        {
            return this.handler.getSlots();
        }

        @Override
        public ItemStack stack(int slot)
        {
            return this.handler.getStackInSlot(slot);
        }

        @Override
        public ItemStack insert(int slot, ItemStack stack, boolean simulate)
        {
            return this.handler.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extract(int slot, int amount, boolean simulate)
        {
            return this.handler.extractItem(slot, amount, simulate);
        }

        @Override
        public int slotLimit(int slot)
        {
            return this.handler.getSlotLimit(slot);
        }

        @Override
        public boolean isValid(int slot, ItemStack stack)
        {
            return this.handler.isItemValid(slot, stack);
        }
    }
}
