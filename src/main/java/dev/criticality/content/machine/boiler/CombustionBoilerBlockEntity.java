/*
 * Runs a fuel-fired boiler on the server tick. A burning fuel item supplies fixed heat to a
 * FireTubeBoiler, which turns tank water into steam, vents the excess and leaves the rest to be
 * pushed into the fluid handler above. Fractional millibucket results carry over between ticks, so
 * rounding never loses steam or water. Fuel, both tank levels, temperature and burn counters are
 * saved to NBT. Clients get these values only through the menu data stream, which writeMenuData
 * and readMenuData keep in matching order.
 */
package dev.criticality.content.machine.boiler;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.content.machine.MachineBlockEntity;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.core.Units;
import dev.criticality.core.plant.FireTubeBoiler;
import dev.criticality.inspect.Inspectable;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.Inspector;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Ids;
import dev.criticality.platform.Platform;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.transfer.TankGroup;
import dev.criticality.util.Climate;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * A fuel-fired boiler: burning fuel heats a {@link FireTubeBoiler} that turns water into steam,
 * which is pushed into whatever fluid handler sits above. It has a fuel slot and two tanks.
 */
public class CombustionBoilerBlockEntity extends MachineBlockEntity implements Inspectable {
    /**
     * Shared capacity of the water and steam tanks, in the same amount units the tanks use.
     */
    public static final int TANK_CAPACITY = 8000;
    /** Upper end of the temperature gauge. */
    public static final double MAX_DISPLAY_TEMPERATURE = Units.fromCelsius(250.0);

    /** Heat input while fuel is burning. */
    private static final double FIRE_POWER = 600_000.0;
    /**
     * Passed to the FireTubeBoiler constructor together with LOSS_CONDUCTANCE and PRESSURE.
     */
    private static final double SHELL_CAPACITY = 150_000.0;
    private static final double LOSS_CONDUCTANCE = 60.0;
    private static final double PRESSURE = 140_000.0;
    /**
     * Handed to boiler.vent every tick together with the water left after boiling.
     */
    private static final double VENT_MARGIN = 12.0;
    /** Steam offered to the block above per tick. */
    private static final int STEAM_PUSH = 250;

    /**
     * serverTick picks one of these in a fixed priority order. Lowercased, the name completes the
     * inspection translation key.
     */
    public enum Status { COLD, HEATING, BOILING, VENTING, NO_WATER, DRY_FIRING }

    /**
     * A single slot with a limit of 64 that takes only items with a positive burn time. It is also
     * the item handler exposed on every side.
     */
    private final ItemSlots fuel = new ItemSlots(1, 64,
            (slot, stack) -> Platform.burnTime(stack) > 0, this::setChanged);
    /**
     * Accepts vanilla water or demineralized water. Being the group's input, it is what outside
     * fills reach.
     */
    private final FluidTank water = new FluidTank(TANK_CAPACITY,
            fluid -> fluid.isSame(Fluids.WATER) || ModFluids.DEMINERALIZED_WATER.is(fluid),
            this::setChanged);
    private final FluidTank steam = new FluidTank(TANK_CAPACITY, ModFluids.STEAM::is, this::setChanged);
    /** Water goes in, steam comes out. */
    private final TankGroup fluids = new TankGroup().input(water).output(steam);

    /**
     * The starting temperature matches the fallback readData uses when no Temperature tag is
     * stored.
     */
    private final FireTubeBoiler boiler = new FireTubeBoiler(SHELL_CAPACITY, LOSS_CONDUCTANCE,
            PRESSURE, 293.15);

    /**
     * Ticks left on the current fuel item; it counts down once per server tick while above zero.
     */
    private int burnRemaining;
    /**
     * Full burn time of the current item, kept only so burnFraction can report progress.
     */
    private int burnTotal;
    /**
     * Fractions of a steam unit not yet added to the tank. It stays in [0, 1) after each tick.
     */
    private double steamCarry;
    /**
     * Water already boiled or vented but not yet drained, either because it is fractional or
     * because the tank ran short.
     */
    private double waterDebt;
    /**
     * Game time of the last vent sound, used to space the sounds out.
     */
    private long lastVentSound;
    private Status status = Status.COLD;

    public CombustionBoilerBlockEntity(BlockPos pos, BlockState state) {
        super(ModMachines.COMBUSTION_BOILER_TYPE.get(), pos, state);
    }

    @Override
    protected void serverTick() {
        double ambient = Climate.ambientTemperature(level, worldPosition);

        // Light the next piece of fuel only while the steam tank is below 90% full.
        if (burnRemaining <= 0 && steam.fillRatio() < 0.9) {
            // A new item is lit only once the previous burn has reached zero.
            ItemStack stack = fuel.stack(0);
            int burn = Platform.burnTime(stack);
            if (burn > 0) {
                burnRemaining = burn;
                burnTotal = burn;
                // Items with a crafting remainder, such as a lava bucket, are replaced by that
                // remainder rather than shrunk.
                if (stack.hasCraftingRemainingItem()) {
                    fuel.set(0, stack.getCraftingRemainingItem());
                } else {
                    // shrink changes the stack taken from the slot, so the change callback is
                    // fired by hand.
                    stack.shrink(1);
                    fuel.markChanged();
                }
            }
        }

        // burning is decided before the decrement, so the last tick of a burn still delivers heat.
        // With 1 tick left the fire counts, the counter drops to 0, and the next tick may light a
        // new item.
        boolean burning = burnRemaining > 0;
        if (burning) {
            burnRemaining--;
        }

        // Tank amounts are scaled by 0.001 into the quantities boiler.step works with. The results
        // are scaled back by dividing by 0.001.
        double waterMass = water.amount() * 0.001;
        double room = steam.space() * 0.001;
        // 0.05 is the length of one tick at 20 ticks per second. Heat is either the full
        // FIRE_POWER or nothing.
        double boiled = boiler.step(burning ? FIRE_POWER : 0.0, waterMass, room, ambient, 0.05);
        // Only water that did not boil this tick is offered for venting.
        double vented = boiler.vent(waterMass - boiled, VENT_MARGIN);

        // Example: a boiled value of 0.0123 becomes 12.3. That adds 12 to the tank and leaves 0.3
        // in steamCarry for the next tick.
        steamCarry += boiled / 0.001;
        int newSteam = (int) steamCarry;
        steamCarry -= newSteam;
        steam.set(ModFluids.STEAM.get(), steam.amount() + newSteam);

        // Boiled and vented water are both owed. The drain is capped at what the tank holds: with
        // a debt of 30.6 and 20 in the tank, 20 is drained and 10.6 stays owed.
        waterDebt += (boiled + vented) / 0.001;
        int usedWater = (int) Math.min(waterDebt, water.amount());
        waterDebt -= usedWater;
        if (usedWater > 0) {
            water.drain(usedWater, false);
        }

        // Steam is pushed after this tick's production, so new steam can leave in the same tick.
        pushSteam();

        // Effects fire only on every fourth game tick while venting; ventEffects throttles the
        // sound further.
        if (vented > 0.0 && level.getGameTime() % 4 == 0) {
            ventEffects();
        }

        // An empty water tank outranks every other status. Above 150 °C it becomes DRY_FIRING,
        // otherwise NO_WATER.
        if (water.isEmpty()) {
            status = boiler.temperature() > Units.fromCelsius(150.0) ? Status.DRY_FIRING : Status.NO_WATER;
        } else if (vented > 0.0) {
            status = Status.VENTING;
        } else if (boiled > 0.0) {
            status = Status.BOILING;
        } else if (burning) {
            status = Status.HEATING;
        } else {
            status = Status.COLD;
        }

        // The ACTIVE property switched here drives both the light level and the client fire sound
        // loop.
        setActive(burning);
        // Marked changed every tick because temperature and the carry values move even when the
        // tanks do not.
        setChanged();
    }

    private void pushSteam() {
        if (steam.isEmpty()) {
            return;
        }
        // The handler above is queried from its down face. The boiler offers at most STEAM_PUSH
        // and drains only the amount actually accepted.
        FluidHandler above = Caps.fluids(level, worldPosition.above(), Direction.DOWN);
        if (above != null) {
            int offered = Math.min(STEAM_PUSH, steam.amount());
            int accepted = above.fill(steam.fluid(), offered, false);
            if (accepted > 0) {
                steam.drain(accepted, false);
            }
        }
    }

    /** Cloud particles above the boiler and a rate-limited vent sound. */
    private void ventEffects() {
        if (level instanceof ServerLevel serverLevel) {
            // Three cloud particles are spawned just above the top face, at its centre.
            serverLevel.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.05, worldPosition.getZ() + 0.5, 3, 0.15, 0.05, 0.15, 0.04);
            // With a 32-tick gap, the vent sound plays at most once every 32 ticks, however often
            // ventEffects runs.
            if (level.getGameTime() - lastVentSound >= 32) {
                lastVentSound = level.getGameTime();
                // A null player sends the sound to everyone nearby. Pitch varies randomly between
                // 0.9 and 1.1.
                level.playSound(null, worldPosition, ModSounds.BOILER_VENT.get(), SoundSource.BLOCKS,
                        0.7F, 0.9F + level.random.nextFloat() * 0.2F);
            }
        }
    }

    @Override
    protected void clientTick() {
        // The fire loop is audible only while the block state is ACTIVE.
        SoundHooks.loop(this, "fire", ModSounds.BOILER_BURN,
                machine -> machine.isActive() ? 0.55 : 0.0, machine -> 1.0);
    }

    @Override
    public void inspect(Inspection out, BlockPos looked) {
        // The status is lowercased with Locale.ROOT so the translation key does not depend on the
        // system locale.
        out.word("status", Inspection.full("gui.criticality.boiler.status."
                        + status.name().toLowerCase(Locale.ROOT)),
                switch (status) {
                    case BOILING -> Inspection.Tone.GOOD;
                    case VENTING, NO_WATER -> Inspection.Tone.WARNING;
                    case DRY_FIRING -> Inspection.Tone.ALARM;
                    default -> Inspection.Tone.NORMAL;
                });
        // Shows current temperature against the boiling point, turning to alarm only when dry
        // firing.
        out.text("temperature", Format.celsius(temperature()) + " / " + Format.celsius(boilingPoint()),
                status == Status.DRY_FIRING ? Inspection.Tone.ALARM : Inspection.Tone.NORMAL);
        // Shows the remaining share of the current burn as a percentage, or "-" when nothing is
        // burning.
        out.text("fire", burnRemaining > 0 ? Format.percent(burnFraction()) : "-",
                burnRemaining > 0 ? Inspection.Tone.GOOD : Inspection.Tone.DIM);
        out.text("fuel", String.valueOf(fuel.stack(0).getCount()),
                fuel.stack(0).isEmpty() ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
        Inspector.tank(out, water.fluid(0), water.capacity());
        Inspector.tank(out, steam.fluid(0), steam.capacity());
    }

    public ItemSlots fuel() {
        return fuel;
    }

    public FluidTank water() {
        return water;
    }

    public FluidTank steam() {
        return steam;
    }

    public double temperature() {
        return boiler.temperature();
    }

    public double boilingPoint() {
        return boiler.boilingPoint();
    }

    public double burnFraction() {
        return burnTotal > 0 ? (double) burnRemaining / burnTotal : 0.0;
    }

    public Status status() {
        return status;
    }

    /**
     * The side is ignored, so every face exposes the same water-in, steam-out group.
     */
    @Nullable
    @Override
    public FluidHandler fluidHandler(@Nullable Direction side) {
        return fluids;
    }

    @Nullable
    @Override
    public ItemHandler itemHandler(@Nullable Direction side) {
        return fuel;
    }

    /**
     * Only the fuel item drops; fluid in the tanks is lost when the block is removed.
     */
    @Override
    public void dropContents() {
        dropStack(fuel.stack(0));
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CombustionBoilerMenu(containerId, inventory, this);
    }

    // --- sync --------------------------------------------------------------------------------

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        // Field order here must match readMenuData exactly, because the buffer carries no field
        // names.
        writeTank(buf, water);
        writeTank(buf, steam);
        buf.writeDouble(boiler.temperature());
        buf.writeVarInt(burnRemaining);
        buf.writeVarInt(burnTotal);
        buf.writeEnum(status);
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        readTank(buf, water);
        readTank(buf, steam);
        boiler.setTemperature(buf.readDouble());
        burnRemaining = buf.readVarInt();
        burnTotal = buf.readVarInt();
        status = buf.readEnum(Status.class);
    }

    /**
     * Each tank is sent as its fluid's registry id string followed by the amount.
     */
    static void writeTank(FriendlyByteBuf buf, FluidTank tank) {
        buf.writeUtf(BuiltInRegistries.FLUID.getKey(tank.fluid()).toString());
        buf.writeVarInt(tank.amount());
    }

    static void readTank(FriendlyByteBuf buf, FluidTank tank) {
        // An id that cannot be parsed falls back to the empty fluid, and the amount is still read
        // so the rest of the buffer stays aligned.
        ResourceLocation id = Ids.tryParse(buf.readUtf());
        Fluid fluid = id == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(id);
        tank.set(fluid, buf.readVarInt());
    }

    // --- persistence ---------------------------------------------------------------------------

    @Override
    protected void readData(CompoundTag tag, DataContext context) {
        fuel.load(tag, "Fuel", context);
        water.load(tag, "Water");
        steam.load(tag, "Steam");
        // Without a stored Temperature the boiler restarts at the constructor's value, not at the
        // current ambient.
        boiler.setTemperature(tag.contains("Temperature") ? tag.getDouble("Temperature")
                : 293.15);
        // Missing integer tags read as 0, which leaves the fire out. steamCarry, waterDebt and
        // status are not saved and restart from their defaults.
        burnRemaining = tag.getInt("Burn");
        burnTotal = tag.getInt("BurnTotal");
    }

    @Override
    protected void writeData(CompoundTag tag, DataContext context) {
        fuel.save(tag, "Fuel", context);
        water.save(tag, "Water");
        steam.save(tag, "Steam");
        tag.putDouble("Temperature", boiler.temperature());
        tag.putInt("Burn", burnRemaining);
        tag.putInt("BurnTotal", burnTotal);
    }

    /**
     * Kept empty on purpose, as is readSync; the tanks reach the client only through menu data.
     */
    @Override
    protected void writeSync(CompoundTag tag, DataContext context) {
        // The client mirrors of these tanks arrive through the repeating menu sync only.
    }

    @Override
    protected void readSync(CompoundTag tag, DataContext context) {
    }
}
