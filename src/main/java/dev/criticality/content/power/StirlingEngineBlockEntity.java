/*
 * Runs a heat engine whose hot head is warmed either by burning items from a one-slot fuel
 * inventory or, when the block below reads above 700, by that block. Each generate call takes the
 * ambient temperature as the cold side, starts or continues a burn, moves the head a small step
 * toward its target and returns HEAT times the Stirling efficiency of head against ambient. The
 * burn counters, head temperature and ground flag are synced through writeState and readState, and
 * describeMore turns them into the status panel.
 */
package dev.criticality.content.power;

import dev.criticality.core.power.Stirling;
import dev.criticality.inspect.Inspection;
import dev.criticality.platform.DataContext;
import dev.criticality.platform.Platform;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.transfer.ItemSlots;
import dev.criticality.util.Climate;
import dev.criticality.util.Format;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Heats a hot head either by burning furnace fuel or from a hot block directly below it, and
 * generates from that head against the ambient temperature, with the efficiency read from
 * {@link Stirling}.
 */
public class StirlingEngineBlockEntity extends GeneratorBlockEntity {
    /** Heat input at full flame, scaled by the efficiency to give the output. */
    public static final double HEAT = 40_000;
    /** Multiplier applied to the furnace burn time of a fuel item. */
    public static final int BURN_STRETCH = 15;
    /** Temperature the head is driven towards while fuel burns. */
    public static final double FLAME = 950;

    /**
     * The slot only accepts items with a positive furnace burn time.
     */
    private final ItemSlots fuel = new ItemSlots(1, 64, (slot, stack) -> Platform.burnTime(stack) > 0, this::setChanged);
    /**
     * burnRemaining counts generate calls left in the current burn; burnTotal keeps its starting
     * length so describeMore can show the fraction left.
     */
    private int burnRemaining;
    private int burnTotal;
    private double headTemperature = 293.15;
    private boolean ground;

    public StirlingEngineBlockEntity(BlockPos pos, BlockState state) {
        super(ModPower.STIRLING_ENGINE_TYPE.get(), pos, state, 20_000L, 128L);
    }

    @Override
    protected double generate() {
        double sink = Climate.ambientTemperature(level, worldPosition);
        BlockState below = level.getBlockState(worldPosition.below());
        double source = ThermoelectricBlockEntity.temperature(below, sink);
        // Any neighbour above 700 counts as ground heat and disables fuel use; lava (1400), fire,
        // magma, soul fire and lit campfires all qualify.
        ground = source > 700;

        /* Only take fuel we can put somewhere. */
        boolean hasRoom = hasRoomFor(12_000);
        // A new item is taken only when no burn is running, so an item with burn time 100 gives
        // 1500 calls of flame; with no room the fuel stays in the slot.
        if (!ground && burnRemaining <= 0 && hasRoom) {
            ItemStack fuelStack = fuel.stack(0);
            int burn = Platform.burnTime(fuelStack);
            if (burn > 0) {
                burnRemaining = burn * BURN_STRETCH;
                burnTotal = burnRemaining;
                // Items with a crafting remainder are replaced by that remainder instead of being
                // shrunk.
                if (fuelStack.hasCraftingRemainingItem()) {
                    fuel.set(0, fuelStack.getCraftingRemainingItem());
                } else {
                    fuelStack.shrink(1);
                    fuel.markChanged();
                }
            }
        }
        // With no room the counter does not tick down, so a paused burn resumes where it stopped.
        boolean lit = !ground && burnRemaining > 0 && hasRoom;
        if (lit) {
            burnRemaining--;
        }

        /* The head approaches its target temperature gradually rather than jumping to it. */
        double target = ground ? Math.min(source, FLAME) : (lit ? FLAME : sink);
        // Each call closes 0.35% of the gap: heading from 293.15 toward 950, the first step adds
        // about 2.30. Ground heat is capped at FLAME, so lava at 1400 drives the head no higher
        // than 950.
        headTemperature += (target - headTemperature) * 0.0035;

        // This reads as (!ground && !lit) || !hasRoom, so output stops whenever there is no room,
        // even on ground heat, while the head keeps moving toward its target.
        if (!ground && !lit || !hasRoom) {
            return 0;
        }
        /* The efficiency comes from Stirling and nowhere else. */
        return HEAT * Stirling.efficiency(headTemperature, sink);
    }

    @Override
    protected void clientTick() {
        /* Reuses the steam engine loop. */
        SoundHooks.loop(this, "engine", ModSounds.STEAM_ENGINE, blockEntity ->
                blockEntity.isActive() ? 0.25 : 0.0, blockEntity -> 1.6);
    }

    @Override
    protected void describeMore(PowerPanel.Layout out) {
        // The flame gauge is full on ground heat, otherwise the fraction of the current burn left,
        // and zero before any burn has started.
        out.fire(ground ? 1 : (burnTotal > 0 ? (double) burnRemaining / burnTotal : 0));
        // Checks run in order, so a running engine reports running even with an empty slot, and
        // no_fuel appears only off ground with nothing queued or burning.
        if (power > 1) {
            out.status(ground ? "running_on_ground" : "running", Inspection.Tone.GOOD);
        } else if (!ground && fuel.stack(0).isEmpty() && burnRemaining <= 0) {
            out.status("no_fuel", Inspection.Tone.WARNING);
        } else if (!hasRoomFor(12_000)) {
            out.status("buffer_full", Inspection.Tone.DIM);
        } else {
            out.status("warming", Inspection.Tone.NORMAL);
        }
        out.reading("hot_head", Format.celsius(headTemperature), Inspection.Tone.NORMAL);
        // Dividing by HEAT undoes the scaling in generate, turning the output back into an
        // efficiency fraction.
        out.reading("efficiency", Format.percent(power / (HEAT)), Inspection.Tone.NORMAL);
    }

    @Override
    public @Nullable ItemSlots fuelSlots() {
        return fuel;
    }

    @Override
    public @Nullable ItemHandler itemHandler(@Nullable Direction side) {
        // The same fuel slot is exposed on every side, including a null side.
        return fuel;
    }

    @Override
    protected void writeState(FriendlyByteBuf buffer) {
        // readState must read these fields in exactly this order.
        buffer.writeVarInt(burnRemaining);
        buffer.writeVarInt(burnTotal);
        buffer.writeDouble(headTemperature);
        buffer.writeBoolean(ground);
    }

    @Override
    protected void readState(FriendlyByteBuf buffer) {
        burnRemaining = buffer.readVarInt();
        burnTotal = buffer.readVarInt();
        headTemperature = buffer.readDouble();
        ground = buffer.readBoolean();
    }

    @Override
    protected void load(CompoundTag tag, DataContext context) {
        fuel.load(tag, "Fuel", context);
        burnRemaining = tag.getInt("Burn");
        burnTotal = tag.getInt("BurnTotal");
        // The ground flag is not stored; the next generate call recomputes it from the block
        // below.
        headTemperature = tag.contains("Head") ? tag.getDouble("Head") : 293.15;
    }

    @Override
    protected void save(CompoundTag tag, DataContext context) {
        fuel.save(tag, "Fuel", context);
        tag.putInt("Burn", burnRemaining);
        tag.putInt("BurnTotal", burnTotal);
        tag.putDouble("Head", headTemperature);
    }
}
