/*
 * Runs a fuel-burning machine that uses up one charge item at a time, adds that charge's fluid to
 * a single tank and sometimes grows a residue stack. Each server tick looks up the charge's
 * formula and checks whether the tank or residue slot blocks it. It then lights fuel if needed,
 * advances or decays progress, and pushes fluid to the block above. The fire, progress and status
 * fields are shared by the tick, the inspection readout, menu data sync and saved data, and the
 * sync and save methods keep them in a fixed order. Automation may insert through the slot rules
 * but may extract only residue.
 */
package dev.criticality.content.machine.calciner;

import dev.criticality.content.fluid.FluidEntry;
import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.platform.Platform;
import dev.criticality.registry.ModSounds;
import dev.criticality.registry.ModTags;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The Calciner: burns fuel to turn a charge item into fluid in its tank, sometimes leaving a
 * residue item behind.
 */
public class CalcinerBlockEntity extends MachineBlockEntity implements Inspectable {

    /**
     * Slot indices into slots; accepts, blockedBy, finish, Automation and CalcinerMenu all address
     * slots by these values, so charge 0, fuel 1 and residue 2 must stay distinct.
     */
    public static final int SLOT_CHARGE = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESIDUE = 2;

    public static final int TANK_CAPACITY = 8_000;

    /** One charge-to-fluid formula. {@code residue} may be {@code null}. */
    public record Charge(Predicate<ItemStack> input, FluidEntry gas, int amount, int ticks, @Nullable Supplier<Item> residue) {
    }

    /**
     * Each constant's lower-case name completes a translation key in inspect, and writeEnum sends
     * the constant in menu data, so renaming or reordering one changes both.
     */
    public enum Status {
        IDLE, CALCINING, NO_FUEL, TANK_FULL, OUTPUT_FULL
    }

    /**
     * Stays null until the first call to charges() builds it.
     */
    private static @Nullable List<Charge> charges;

    /**
     * Three slots of up to 64 items each, filtered by accepts, with setChanged given as the change
     * callback.
     */
    private final ItemSlots slots = new ItemSlots(3, 64, CalcinerBlockEntity::accepts, this::setChanged);
    /**
     * Accepts only the five fluids the charge list produces, up to 8,000 mB; finish writes fluid
     * and amount together, so the tank holds one fluid at a time.
     */
    private final FluidTank gas = new FluidTank(TANK_CAPACITY,
            fluid -> ModFluids.CARBON_DIOXIDE.is(fluid)
                    || ModFluids.HELIUM.is(fluid)
                    || ModFluids.SODIUM.is(fluid)
                    || ModFluids.SULFUR_DIOXIDE.is(fluid)
                    || ModFluids.MOLTEN_LEAD.is(fluid),
            this::setChanged);
    /**
     * Offers the tank to pipes as the output of a group; see fluidHandler.
     */
    private final TankGroup fluids = new TankGroup().output(gas);
    private final ItemHandler automation = new Automation();

    /**
     * Ticks left on the current fuel item and that item's full burn time; their ratio gives
     * burnFraction.
     */
    private int burnRemaining;
    private int burnTotal;
    /**
     * Ticks spent on the current charge and the ticks that charge needs; their ratio gives
     * progressFraction.
     */
    private int progress;
    private int progressTotal;
    /**
     * Recomputed on every server tick and never saved, so it reads IDLE after a load until the
     * first tick.
     */
    private Status status = Status.IDLE;

    public CalcinerBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.CALCINER_TYPE.get(), pos, state);
    }

    /**
     * Builds the formula list once and returns the same immutable list from then on. Tag
     * predicates and residue suppliers are evaluated only when tested or finished, not when the
     * list is built. chargeFor takes the first match, so list order decides between overlapping
     * inputs.
     */
    public static List<Charge> charges() {
        if (charges == null) {
            charges = List.of(
                    new Charge(stack -> stack.is(Items.CALCITE), ModFluids.CARBON_DIOXIDE, 1_000, 400, null),
                    new Charge(stack -> stack.is(Items.DRIPSTONE_BLOCK), ModFluids.CARBON_DIOXIDE, 1_000, 400, null),
                    new Charge(stack -> stack.is(ModTags.commonItem("raw_materials/uranium")),
                            ModFluids.HELIUM, 500, 200, () -> ModMaterials.dust(Material.URANIUM)),
                    new Charge(stack -> stack.is(ModTags.commonItem("raw_materials/thorium")),
                            ModFluids.HELIUM, 500, 200, () -> ModMaterials.dust(Material.THORIUM)),
                    new Charge(stack -> stack.is(Items.DRIED_KELP_BLOCK), ModFluids.SODIUM, 250, 300, null),
                    new Charge(stack -> stack.is(ModTags.commonItem("raw_materials/lead")),
                            ModFluids.SULFUR_DIOXIDE, 500, 200, () -> ModMaterials.dust(Material.LEAD)),
                    new Charge(stack -> stack.is(ModTags.commonItem("ingots/lead")),
                            ModFluids.MOLTEN_LEAD, 100, 40, null),
                    new Charge(stack -> stack.is(ModTags.commonItem("storage_blocks/lead")),
                            ModFluids.MOLTEN_LEAD, 900, 320, null));
        }
        return charges;
    }

    /**
     * Searches the list in order; an empty stack returns null without testing any predicate, and
     * null also means that no formula matches.
     */
    public static @Nullable Charge chargeFor(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        for (Charge charge : charges()) {
            if (charge.input().test(stack)) {
                return charge;
            }
        }
        return null;
    }

    /**
     * The charge slot takes anything that has a formula. The fuel slot takes items with burn time
     * that are not also charges, so a dried kelp block is refused there whenever Platform.burnTime
     * counts it as fuel. The residue slot and any other index take nothing through this filter.
     */
    private static boolean accepts(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_CHARGE -> chargeFor(stack) != null;
            case SLOT_FUEL -> Platform.burnTime(stack) > 0 && chargeFor(stack) == null;
            default -> false;
        };
    }

    @Override
    protected void serverTick() {
        // With no charge, blocked is IDLE so the status falls through to IDLE; with a charge, null
        // means nothing blocks it.
        Charge charge = chargeFor(slots.stack(SLOT_CHARGE));
        Status blocked = charge == null ? Status.IDLE : blockedBy(charge);

        // start one fuel item only when a valid charge could otherwise progress
        if (burnRemaining <= 0 && charge != null && blocked == null) {
            ItemStack fuel = slots.stack(SLOT_FUEL);
            int burn = Platform.burnTime(fuel);
            if (burn > 0) {
                // burnTotal keeps the starting value so burnFraction falls from 1.0 toward 0.
                burnRemaining = burn;
                burnTotal = burn;
                // A fuel with a crafting remainder is replaced by that remainder instead of
                // shrinking; a lava bucket, for example, leaves an empty bucket.
                if (fuel.hasCraftingRemainingItem()) {
                    slots.set(SLOT_FUEL, fuel.getCraftingRemainingItem());
                } else {
                    fuel.shrink(1);
                    slots.markChanged();
                }
            }
        }

        // Sampled before the decrement, so a fuel of 1600 ticks gives exactly 1600 burning ticks;
        // the fire keeps burning down even while the machine is blocked.
        boolean burning = burnRemaining > 0;
        if (burning) {
            burnRemaining--;
        }

        // Progress advances only on a burning tick with an unblocked charge. Calcite, for example,
        // needs 400 such ticks, after which finish adds 1,000 mB of carbon dioxide and progress
        // restarts at 0.
        if (charge != null && blocked == null && burning) {
            progressTotal = charge.ticks();
            progress++;
            if (progress >= charge.ticks()) {
                finish(charge);
                progress = 0;
            }
            status = Status.CALCINING;
        } else {
            // Removing the charge resets progress. Running out of fire decays it by 2 per tick, so
            // 100 ticks of progress are gone after 50 unfired ticks. A machine that is blocked but
            // still burning keeps its progress unchanged.
            if (charge == null) {
                progress = 0;
            } else if (!burning) {
                progress = Math.max(0, progress - 2);
            }
            status = blocked != null ? blocked : (charge == null ? Status.IDLE : Status.NO_FUEL);
        }

        // Runs every tick whatever the status, so draining into the block above can free room and
        // clear TANK_FULL on a later tick.
        pushGas();
        // Smoke comes every fifth game tick while lit.
        if (burning && level.getGameTime() % 5 == 0) {
            smoke();
        }
        setActive(burning);
        setChanged();
    }

    /**
     * Returns why a charge cannot run, or null. The tank blocks a charge if it holds another fluid
     * or lacks room for the whole batch; 7,500 mB of carbon dioxide, for example, leaves 500 of
     * room, less than calcite's 1,000. A residue slot holding another item or a full stack blocks
     * only charges that have a residue.
     */
    private @Nullable Status blockedBy(Charge charge) {
        if (!gas.isEmpty() && (!charge.gas().is(gas.fluid()) || gas.space() < charge.amount())) {
            return Status.TANK_FULL;
        }
        if (charge.residue() != null) {
            ItemStack residue = slots.stack(SLOT_RESIDUE);
            if (!residue.isEmpty() && (!residue.is(charge.residue().get())
                    || residue.getCount() >= residue.getMaxStackSize())) {
                return Status.OUTPUT_FULL;
            }
        }
        return null;
    }

    /**
     * Called only after blockedBy returned null this tick, so the tank is empty or holds this
     * fluid with room, and the residue slot is empty or holds a matching stack that is not full.
     * set replaces fluid and amount together, which also names the fluid when the tank was empty.
     */
    private void finish(Charge charge) {
        slots.stack(SLOT_CHARGE).shrink(1);
        gas.set(charge.gas().get(), gas.amount() + charge.amount());
        if (charge.residue() != null) {
            ItemStack residue = slots.stack(SLOT_RESIDUE);
            if (residue.isEmpty()) {
                slots.set(SLOT_RESIDUE, new ItemStack(charge.residue().get()));
            } else {
                residue.grow(1);
            }
        }
        slots.markChanged();
    }

    /**
     * Offers at most 250 mB per tick to a fluid handler above, queried on its DOWN face, and
     * drains only what that handler reports it accepted; without a handler, nothing moves.
     */
    private void pushGas() {
        if (gas.isEmpty()) {
            return;
        }
        var above = Caps.fluids(level, worldPosition.above(), Direction.DOWN);
        if (above != null) {
            int accepted = above.fill(gas.fluid(), Math.min(GAS_PUSH, gas.amount()), false);
            if (accepted > 0) {
                gas.drain(accepted, false);
            }
        }
    }

    private static final int GAS_PUSH = 250;

    /**
     * Runs only on a server level and only when the block above is not solid; two particles spread
     * around the top centre.
     */
    private void smoke() {
        if (level instanceof ServerLevel serverLevel
                && !serverLevel.getBlockState(worldPosition.above()).isSolid()) {
            serverLevel.sendParticles(ParticleTypes.SMOKE,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5,
                    2, 0.12, 0.02, 0.12, 0.01);
        }
    }

    @Override
    protected void clientTick() {
        // Loops the fire sound with 0.45 while the entity reports active, 0.0 otherwise, and a
        // constant 0.85.
        SoundHooks.loop(this, "fire", ModSounds.BOILER_BURN,
                kiln -> kiln.isActive() ? 0.45 : 0.0, kiln -> 0.85);
    }

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        // CALCINING reads as good, IDLE as dim, and every blocked or fuel-less state as a warning.
        Inspection.Tone statusTone = switch (status) {
            case CALCINING -> Inspection.Tone.GOOD;
            case IDLE -> Inspection.Tone.DIM;
            default -> Inspection.Tone.WARNING;
        };
        out.word("status", Inspection.full("gui.criticality.calciner.status."
                + status.name().toLowerCase(Locale.ROOT)), statusTone);
        // Progress stays hidden until some charge has run, since progressTotal is set only while
        // calcining.
        if (progressTotal > 0) {
            out.text("progress", Format.percent(progressFraction()));
        }
        out.text("fire", burnRemaining > 0 ? Format.percent(burnFraction()) : "-",
                burnRemaining > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        Inspector.tank(out, gas.fluid(0), gas.capacity());
    }

    public ItemSlots slots() {
        return slots;
    }

    public FluidTank gas() {
        return gas;
    }

    public double burnFraction() {
        return burnTotal > 0 ? (double) burnRemaining / burnTotal : 0.0;
    }

    public double progressFraction() {
        return progressTotal > 0 ? (double) progress / progressTotal : 0.0;
    }

    public Status status() {
        return status;
    }

    /**
     * The same tank group, and below the same automation wrapper, is returned for every side,
     * including null.
     */
    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    public @Nullable ItemHandler itemHandler(@Nullable Direction side) {
        return automation;
    }

    /**
     * Everything delegates to slots except extract, which gives out only residue, so pipes cannot
     * pull charges or fuel back out.
     */
    private final class Automation implements ItemHandler {

        @Override
        public int slots() {
            return CalcinerBlockEntity.this.slots.slots();
        }

        @Override
        public ItemStack stack(int slot) {
            return CalcinerBlockEntity.this.slots.stack(slot);
        }

        @Override
        public ItemStack insert(int slot, ItemStack stack, boolean simulate) {
            return CalcinerBlockEntity.this.slots.insert(slot, stack, simulate);
        }

        @Override
        public ItemStack extract(int slot, int amount, boolean simulate) {
            return slot == SLOT_RESIDUE ? CalcinerBlockEntity.this.slots.extract(slot, amount, simulate) : ItemStack.EMPTY;
        }

        @Override
        public int slotLimit(int slot) {
            return CalcinerBlockEntity.this.slots.slotLimit(slot);
        }

        @Override
        public boolean isValid(int slot, ItemStack stack) {
            return CalcinerBlockEntity.this.slots.isValid(slot, stack);
        }
    }

    // ---- menu & persistence ----

    @Override
    public void dropContents() {
        // Drops every slot stack; fluid in the tank is not dropped.
        for (ItemStack stack : slots.stacks()) {
            dropStack(stack);
        }
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CalcinerMenu(containerId, inventory, this);
    }

    /**
     * The field order must match readMenuData exactly: fluid id, amount, fire, progress, then
     * status.
     */
    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(gas.fluid()).toString());
        buf.writeVarInt(gas.amount());
        buf.writeVarInt(burnRemaining);
        buf.writeVarInt(burnTotal);
        buf.writeVarInt(progress);
        buf.writeVarInt(progressTotal);
        buf.writeEnum(status);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        // An id that fails to parse falls back to the empty fluid.
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        Fluid fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
        gas.set(fluid, buf.readVarInt());
        burnRemaining = buf.readVarInt();
        burnTotal = buf.readVarInt();
        progress = buf.readVarInt();
        progressTotal = buf.readVarInt();
        status = buf.readEnum(Status.class);
    }

    /**
     * Keys pair with writeData; status is not stored and comes back on the next server tick.
     */
    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        slots.load(tag, "Slots", context);
        gas.load(tag, "Gas");
        burnRemaining = tag.getInt("Burn");
        burnTotal = tag.getInt("BurnTotal");
        progress = tag.getInt("Progress");
        progressTotal = tag.getInt("ProgressTotal");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        slots.save(tag, "Slots", context);
        gas.save(tag, "Gas");
        tag.putInt("Burn", burnRemaining);
        tag.putInt("BurnTotal", burnTotal);
        tag.putInt("Progress", progress);
        tag.putInt("ProgressTotal", progressTotal);
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
    }
}
