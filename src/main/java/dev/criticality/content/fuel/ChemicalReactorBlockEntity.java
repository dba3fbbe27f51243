/*
 * Runs a machine that turns an item in one input slot and fluid in two input tanks into items in
 * two output slots and fluid in an output tank. Each server tick it picks a matching recipe and
 * checks that the outputs have room. It then draws energy, advances progress and completes the
 * recipe when progress reaches its tick count, and after that it offers output fluid to the block
 * above. Status, progress and tank contents feed the inspection readout and the menu buffer. On
 * the client the recipe id comes from the value read by readMenuData, since the recipe field is
 * only set by the server tick.
 */
package dev.criticality.content.fuel;

import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.platform.ItemData;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Format;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class ChemicalReactorBlockEntity extends MachineBlockEntity implements Inspectable {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT_A = 1;
    public static final int SLOT_OUTPUT_B = 2;
    public static final int TANK_CAPACITY = 8_000;
    public static final long ENERGY_CAPACITY = 40_000;
    public static final int COMMAND_EMPTY_A = 0;
    public static final int COMMAND_EMPTY_B = 1;
    public static final int COMMAND_EMPTY_OUT = 2;
    /**
     * Most fluid that pushOutput offers to the block above in one tick.
     */
    private static final int PUSH = 500;

    public enum Status {
        IDLE,
        RUNNING,
        NO_POWER, OUTPUT_FULL;
    }

    /**
     * Three slots with a limit of 64; the accepts filter allows items only in SLOT_INPUT, and only
     * those ChemicalRecipes.takes approves, so the two output slots are filled by put.
     */
    private final ItemSlots slots = new ItemSlots(3, 64, ChemicalReactorBlockEntity::accepts, this::setChanged);
    /**
     * The A and B tanks only take fluids that ChemicalRecipes lists as first or second inputs,
     * while the output tank takes any fluid.
     */
    private final FluidTank tankA = new FluidTank(TANK_CAPACITY, ChemicalRecipes::firstFluid, this::setChanged);
    private final FluidTank tankB = new FluidTank(TANK_CAPACITY, ChemicalRecipes::secondFluid, this::setChanged);
    private final FluidTank output = new FluidTank(TANK_CAPACITY, fluid -> true, this::setChanged);
    /**
     * Groups the two input tanks and the output tank into the one handler that fluidHandler
     * returns for every side.
     */
    private final TankGroup fluids = new TankGroup().input(tankA).input(tankB).output(output);
    /**
     * Exposed on every side by energyHandler and drawn from each running tick by consume in
     * serverTick.
     */
    private final EnergyStorage energy = new EnergyStorage(ENERGY_CAPACITY, 4_000, 0, this::setChanged);
    private final ItemHandler automation = new Automation();
    /**
     * Current matched recipe, or null when nothing matches; serverTick compares it by reference to
     * detect a change.
     */
    private @Nullable ChemicalRecipe recipe;
    private int progress;
    private Status status = Status.IDLE;
    /**
     * Recipe id read from the menu buffer on the client; empty when the server had no recipe.
     */
    private String clientRecipe = "";

    public ChemicalReactorBlockEntity(BlockPos pos, BlockState state) {
        super(ModFuelCycle.CHEMICAL_REACTOR_TYPE.get(), pos, state);
    }

    private static boolean accepts(int slot, ItemStack stack) {
        return slot == SLOT_INPUT && ChemicalRecipes.takes(stack);
    }

    @Override
    protected void serverTick() {
        // The check is by reference, so keeping the same instance from ChemicalRecipes.all() keeps
        // progress, while switching or losing the match restarts it: at progress 60 of 100,
        // emptying the input slot makes find return null and sets progress to 0.
        ChemicalRecipe found = find();
        if (found != recipe) {
            recipe = found;
            progress = 0;
        }
        if (recipe == null) {
            status = Status.IDLE;
        } else if (!fits(recipe)) {
            status = Status.OUTPUT_FULL;
        } else if (!energy.consume(recipe.energyPerTick())) {
            status = Status.NO_POWER;
        } else {
            status = Status.RUNNING;
            // Pre-increment means a recipe of 100 ticks completes on its 100th powered tick;
            // unpowered or blocked ticks leave progress where it was rather than resetting it.
            if (++progress >= recipe.ticks()) {
                progress = 0;
                finish(recipe);
            }
        }
        // Runs whatever the status is, so emptying the output tank upward can clear OUTPUT_FULL on
        // a later tick.
        pushOutput();
        setActive(status == Status.RUNNING);
        setChanged();
    }

    /**
     * Returns the first recipe in ChemicalRecipes.all() order whose inputs match, so list order
     * decides which recipe wins when several match.
     */
    private @Nullable ChemicalRecipe find() {
        ItemStack stack = slots.stack(SLOT_INPUT);
        for (ChemicalRecipe candidate : ChemicalRecipes.all()) {
            if (candidate.matches(stack, tankA.fluid(), tankA.amount(), tankB.fluid(), tankB.amount())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Each output the recipe has must fit: item outputs through fitsSlot, fluid output needs an
     * empty tank or the same fluid plus at least fluidOutAmount of space; if space() reports 500
     * and the recipe makes 1,000, it fails.
     */
    private boolean fits(ChemicalRecipe candidate) {
        if (candidate.outputA() != null && !fitsSlot(SLOT_OUTPUT_A, candidate.outputA().get())) {
            return false;
        }
        if (candidate.outputB() != null && !fitsSlot(SLOT_OUTPUT_B, candidate.outputB().get())) {
            return false;
        }
        if (candidate.fluidOut() != null) {
            Fluid out = candidate.fluidOut().get();
            return (output.isEmpty() || output.fluid().isSame(out)) && output.space() >= candidate.fluidOutAmount();
        }
        return true;
    }

    /**
     * A slot fits when empty or holding the same item and data with room left: 60 already there
     * plus a product of 8 gives 68, over a max of 64, so it fails.
     */
    private boolean fitsSlot(int slot, ItemStack product) {
        ItemStack there = slots.stack(slot);
        return there.isEmpty()
                || ItemData.sameItemAndData(there, product) && there.getCount() + product.getCount() <= there.getMaxStackSize();
    }

    private void finish(ChemicalRecipe done) {
        if (done.item() != null) {
            // The input stack is shrunk in place rather than replaced through slots.set, which is
            // why slots.markChanged is called at the end.
            slots.stack(SLOT_INPUT).shrink(done.item().count());
        }
        if (done.fluidA() != null) {
            tankA.drain(done.fluidA().amount(), false);
        }
        if (done.fluidB() != null) {
            tankB.drain(done.fluidB().amount(), false);
        }
        put(SLOT_OUTPUT_A, done.outputA() == null ? ItemStack.EMPTY : done.outputA().get());
        put(SLOT_OUTPUT_B, done.outputB() == null ? ItemStack.EMPTY : done.outputB().get());
        if (done.fluidOut() != null) {
            // Adds to whatever amount is already there; fits has already required the tank to be
            // empty or hold this fluid with enough space.
            output.set(done.fluidOut().get(), output.amount() + done.fluidOutAmount());
        }
        slots.markChanged();
    }

    /**
     * An empty slot takes the product stack itself; otherwise the existing stack grows by the
     * product count, relying on fitsSlot having checked the item, data and stack limit.
     */
    private void put(int slot, ItemStack product) {
        if (product.isEmpty()) {
            return;
        }
        ItemStack there = slots.stack(slot);
        if (there.isEmpty()) {
            slots.set(slot, product);
        } else {
            there.grow(product.getCount());
        }
    }

    /**
     * Offers at most PUSH to the handler above through its down side and drains only what it
     * accepted: with 1,200 stored, 500 is offered, and if 300 is taken, 900 remains.
     */
    private void pushOutput() {
        if (output.isEmpty()) {
            return;
        }
        FluidHandler above = Caps.fluids(level, worldPosition.above(), Direction.DOWN);
        if (above != null) {
            int accepted = above.fill(output.fluid(), Math.min(PUSH, output.amount()), false);
            if (accepted > 0) {
                output.drain(accepted, false);
            }
        }
    }

    /**
     * Each known command empties one tank outright, discarding its fluid; an unknown command
     * returns before setChanged, so nothing is marked.
     */
    @Override
    public void command(ServerPlayer player, int command, int value) {
        switch (command) {
            case COMMAND_EMPTY_A -> tankA.set(Fluids.EMPTY, 0);
            case COMMAND_EMPTY_B -> tankB.set(Fluids.EMPTY, 0);
            case COMMAND_EMPTY_OUT -> output.set(Fluids.EMPTY, 0);
            default -> {
                return;
            }
        }
        setChanged();
    }

    @Override
    protected void clientTick() {
        // The first lambda yields 0.25 while the machine is active and 0 otherwise; the second is
        // a constant 1.4.
        SoundHooks.loop(
                this, "chemical", ModSounds.COOLANT_PUMP, reactor -> reactor.isActive() ? 0.25 : 0,
                reactor -> 1.4);
        // About one tick in four while active, spawns ash at a random point within the middle 0.4
        // of the top face, just above it, drifting upward.
        if (isActive() && level.random.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.WHITE_ASH,
                    worldPosition.getX() + 0.3 + level.random.nextDouble() * 0.4,
                    worldPosition.getY() + 1.02,
                    worldPosition.getZ() + 0.3 + level.random.nextDouble() * 0.4,
                    0, 0.02, 0);
        }
    }

    public ItemSlots slots() {
        return slots;
    }

    public FluidTank tankA() {
        return tankA;
    }

    public FluidTank tankB() {
        return tankB;
    }

    public FluidTank output() {
        return output;
    }

    public EnergyStorage energy() {
        return energy;
    }

    public Status status() {
        return status;
    }

    /**
     * The client reads the synced id; the server, or a block entity with no level yet, reads the
     * live recipe; both give an empty string when there is none.
     */
    public String recipeId() {
        return level != null && level.isClientSide ? clientRecipe : recipe == null ? "" : recipe.id();
    }

    /**
     * Looks the recipe up by id so it also works on the client, where the recipe field is not set:
     * progress 25 of a 100-tick recipe gives 0.25, and an empty or unknown id gives 0.
     */
    public double progressFraction() {
        ChemicalRecipe shown = ChemicalRecipes.byId(recipeId());
        return shown == null ? 0 : progress / (double) shown.ticks();
    }

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        // Tone is GOOD while running, DIM when idle and WARNING for NO_POWER and OUTPUT_FULL.
        out.word(
                "status",
                Inspection.full("gui.criticality.chemical.status." + status.name().toLowerCase(Locale.ROOT)),
                status == Status.RUNNING ? Inspection.Tone.GOOD
                        : status == Status.IDLE ? Inspection.Tone.DIM : Inspection.Tone.WARNING);
        // The reaction name and progress appear only while a recipe is matched.
        if (recipe != null) {
            out.word("reaction",
                    Inspection.full("gui.criticality.chemical.recipe." + recipe.id()),
                    Inspection.Tone.NORMAL);
            out.text("progress", Format.percent(progressFraction()));
        }
        Inspector.tank(out, tankA.fluid(0), tankA.capacity());
        Inspector.tank(out, tankB.fluid(0), tankB.capacity());
        Inspector.tank(out, output.fluid(0), output.capacity());
        // The buffer line turns WARNING once stored energy reaches zero.
        out.text(
                "buffer",
                Inspector.of(energy.stored(), energy.capacity(), "FE"),
                energy.stored() <= 0 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
    }

    @Override
    public @Nullable FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Override
    public @Nullable EnergyHandler energyHandler(@Nullable Direction side) {
        return energy;
    }

    @Override
    public @Nullable ItemHandler itemHandler(@Nullable Direction side) {
        return automation;
    }

    /**
     * Item handler for automation that passes calls through to slots, except that extract returns
     * nothing for SLOT_INPUT, so neighbours can insert input and pull products but not take the
     * input back.
     */
    private final class Automation implements ItemHandler {
        @Override
        public int slots() {
            return slots.slots();
        }

        @Override
        public ItemStack stack(int slot) {
            return slots.stack(slot);
        }

        @Override
        public ItemStack insert(int slot, ItemStack stack, boolean simulate) {
            return slots.insert(slot, stack, simulate);
        }

        @Override
        public ItemStack extract(int slot, int amount, boolean simulate) {
            return slot == SLOT_INPUT
                    ? ItemStack.EMPTY
                    : slots.extract(slot, amount, simulate);
        }

        @Override
        public int slotLimit(int slot) {
            return slots.slotLimit(slot);
        }

        @Override
        public boolean isValid(int slot, ItemStack stack) {
            return slots.isValid(slot, stack);
        }
    }

    @Override
    public void dropContents() {
        for (ItemStack stack : slots.stacks()) {
            dropStack(stack);
        }
    }

    /**
     * Server-side menu creation, handing the block entity over directly.
     */
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ChemicalReactorMenu(containerId, inventory, this);
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        writeTank(buf, tankA);
        writeTank(buf, tankB);
        writeTank(buf, output);
        buf.writeVarLong(energy.stored());
        buf.writeVarInt(progress);
        buf.writeUtf(recipe == null ? "" : recipe.id());
        buf.writeEnum(status);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        readTank(buf, tankA);
        readTank(buf, tankB);
        readTank(buf, output);
        energy.setStored(buf.readVarLong());
        progress = buf.readVarInt();
        clientRecipe = buf.readUtf();
        status = buf.readEnum(Status.class);
    }

    /**
     * Writes the fluid as its registry key string followed by the amount.
     */
    private static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    private static void readTank(FriendlyByteBuf buf, FluidTank tank) {
        // An id that fails to parse becomes empty fluid, but the amount is still read so the rest
        // of the buffer stays aligned.
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        tank.set(id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id), buf.readVarInt());
    }

    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        slots.load(tag, "Slots", context);
        tankA.load(tag, "TankA");
        tankB.load(tag, "TankB");
        output.load(tag, "Output");
        energy.load(tag, "Energy");
        progress = tag.getInt("Progress");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        slots.save(tag, "Slots", context);
        tankA.save(tag, "TankA");
        tankB.save(tag, "TankB");
        output.save(tag, "Output");
        energy.save(tag, "Energy");
        tag.putInt("Progress", progress);
    }

    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
    }
}
