package dev.criticality.reactor;

import dev.criticality.core.plant.SteamGrade;
import dev.criticality.core.reactor.ReactorDesign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One of the reactors a reactor controller can be: which blocks make up its casing, face and interior, and
 * how it is cooled and fuelled.
 *
 * <p>{@link Builder} points each block at a role, and {@link ReactorStructure} and {@link ReactorLattice} read
 * it back.
 */
public final class ReactorType {
    /** Which heat-removal loop a core has. */
    public enum Cooling {
        AIR,
        POOL,
        STEAM_GENERATOR,
        DIRECT_CYCLE,
        HEAT_PIPE
    }

    /** A piece of plant machinery a core may have, by role rather than by block. */
    public enum Part {
        STEAM_GENERATOR,
        PRESSURIZER,
        PUMP,
        AUXILIARY_FEEDWATER,
        STEAM_SEPARATOR,
        FUELLING_MACHINE,
        STIRLING_CONVERTER,
        FREEZE_VALVE,
        DRAIN_TANK,
        PROTACTINIUM_SEPARATOR,
        POOL_HEATER
    }

    public final String id;
    public final ReactorDesign design;
    public final Cooling cooling;
    /** The steam grade, for steam-cooled cores. */
    public final @Nullable SteamGrade steam;

    public final int minWidth;
    public final int minHeight;
    public final int maxWidth;
    public final int maxHeight;

    /** Whether the fuel channels take fuel blocks rather than fuel elements. */
    public final boolean blockFuel;
    /** Whether the fuel is a circulating salt. */
    public final boolean circulatingFuel;
    private final @Nullable Supplier<? extends FuelElementItem> fuelSalt;
    private final @Nullable Supplier<? extends Item> blanketSalt;
    private final @Nullable Supplier<? extends Item> bredBlanket;
    private final @Nullable Supplier<? extends FuelElementItem> fuelElement;
    /** The bank used for pulses, or -1 for none. */
    public final int pulseBank;
    /** The most boron the coolant may hold; 0 for none. */
    public final double maxBoron;
    /** Whether the coolant flow is adjustable. */
    public final boolean flowControl;
    /** Which way the channels run; vertical by default. */
    public final Direction.Axis axis;
    /** Whether fuel may be loaded while the core runs. */
    public final boolean onlineRefuelling;
    /** The power limit for online refuelling; infinite by default. */
    public final double refuellingPower;
    /** Whether the core is a pebble bed. */
    public final boolean pebbleBed;
    /** How a runaway ends. */
    public final Meltdown.Tier meltdown;
    /** The coolant temperature setpoint, or 0 for none. */
    public final double temperatureSetpoint;
    /** Whether loaded fuel is sealed. */
    public final boolean sealedFuel;

    /** Which part each machinery block performs. */
    private final Map<Supplier<? extends Block>, Part> parts;
    /** The parts that must be fitted. */
    private final Set<Part> requiredParts;

    public boolean hasParts() {
        return !parts.isEmpty();
    }

    private final Supplier<? extends Block> casing;
    private final Supplier<? extends Block> controller;
    private final List<Supplier<? extends Block>> faceBlocks;
    private final Map<Supplier<? extends Block>, ColumnKind> interior;
    private final ColumnKind air;

    private @Nullable Map<Block, ColumnKind> columns;
    private @Nullable Map<Block, Part> partBlocks;

    private ReactorType(Builder builder) {
        this.id = builder.id;
        this.design = builder.design;
        this.cooling = builder.cooling;
        this.steam = builder.steam;
        this.minWidth = builder.minWidth;
        this.minHeight = builder.minHeight;
        this.maxWidth = builder.maxWidth;
        this.maxHeight = builder.maxHeight;
        this.blockFuel = builder.blockFuel;
        // Circulating fuel is taken from having a fuel salt, not set on its own.
        this.circulatingFuel = builder.fuelSalt != null;
        this.fuelSalt = builder.fuelSalt;
        this.blanketSalt = builder.blanketSalt;
        this.bredBlanket = builder.bredBlanket;
        this.fuelElement = builder.fuelElement;
        this.pulseBank = builder.pulseBank;
        this.maxBoron = builder.maxBoron;
        this.flowControl = builder.flowControl;
        this.axis = builder.axis;
        this.onlineRefuelling = builder.onlineRefuelling;
        this.refuellingPower = builder.refuellingPower;
        this.pebbleBed = builder.pebbleBed;
        this.meltdown = builder.meltdown;
        this.temperatureSetpoint = builder.temperatureSetpoint;
        this.sealedFuel = builder.sealedFuel;
        this.casing = builder.casing;
        this.controller = builder.controller;
        // Face blocks, interior and parts are copied so later changes to the builder do not reach
        // a built type.
        this.faceBlocks = List.copyOf(builder.faceBlocks);
        this.interior = new LinkedHashMap<>(builder.interior);
        this.parts = new LinkedHashMap<>(builder.parts);
        // EnumSet.copyOf accepts an empty EnumSet, so a type with no required parts builds fine.
        this.requiredParts = Collections.unmodifiableSet(
            EnumSet.copyOf(builder.requiredParts));
        this.air = builder.air;
    }

    /** Starts a builder for a reactor type. */
    public static Builder builder(String id, ReactorDesign design) {
        return new Builder(id, design);
    }

    public Component name() {
        return Component.translatable("reactor.criticality." + id);
    }

    /** The name of the casing block. */
    public Component casingName() {
        return casing.get().getName();
    }

    public boolean isCasing(BlockState state) {
        return state.is(casing.get());
    }

    public boolean isController(BlockState state) {
        return state.is(controller.get());
    }

    public boolean isFaceBlock(BlockState state) {
        for (Supplier<? extends Block> block : faceBlocks) {
            if (state.is(block.get())) {
                return true;
            }
        }
        return false;
    }

    /** The interior role a block fills, the air kind for air, or {@code null} for something that does not belong there. */
    public @Nullable ColumnKind column(BlockState state) {
        // Air is checked before the lookup because air blocks are never keys of the interior map.
        if (state.isAir()) {
            return air;
        }
        // The suppliers are resolved on first use rather than in the constructor, so a type may be
        // built before its blocks exist; the map is keyed by block identity.
        if (columns == null) {
            Map<Block, ColumnKind> resolved = new IdentityHashMap<>();
            interior.forEach((block, kind) -> resolved.put(block.get(), kind));
            columns = resolved;
        }
        return columns.get(state.getBlock());
    }

    /** The part a block is, or {@code null} for anything that is not machinery. */
    public @Nullable Part part(BlockState state) {
        // Resolved lazily like the column map; a block never registered as a part maps to null.
        if (partBlocks == null) {
            Map<Block, Part> resolved = new IdentityHashMap<>();
            parts.forEach((block, part) -> resolved.put(block.get(), part));
            partBlocks = resolved;
        }
        return partBlocks.get(state.getBlock());
    }

    /** The parts that must be fitted. */
    public Set<Part> requiredParts() {
        return requiredParts;
    }

    /** The first block registered for a part. */
    public Block partBlock(Part part) {
        // Parts keeps insertion order, so the earliest registered block for a part wins.
        for (var entry : parts.entrySet()) {
            if (entry.getValue() == part) {
                return entry.getKey().get();
            }
        }
        // Throws when asked for a part no block was registered for.
        throw new IllegalArgumentException(id + " has no block for " + part);
    }

    public @Nullable FuelElementItem fuelElement() {
        return fuelElement == null ? null : fuelElement.get();
    }

    /** The fuel salt, for a circulating-fuel core. */
    public @Nullable FuelElementItem fuelSalt() {
        return fuelSalt == null ? null : fuelSalt.get();
    }

    /** The fertile blanket salt, for a core with a breeding blanket. */
    public @Nullable Item blanketSalt() {
        return blanketSalt == null ? null : blanketSalt.get();
    }

    /** The salt the blanket breeds into. */
    public @Nullable Item bredBlanket() {
        return bredBlanket == null ? null : bredBlanket.get();
    }

    /** The control bank a rod at this state belongs to: bank 0 for blocks that carry none. */
    public int rodBank(BlockState state) {
        // Blocks without a bank property fall into bank 0.
        return state.hasProperty(ControlRodBlock.BANK) ? state.getValue(ControlRodBlock.BANK) : 0;
    }

    public static final class Builder {
        private final String id;
        private final ReactorDesign design;
        private Cooling cooling = Cooling.AIR;
        private @Nullable SteamGrade steam;
        private int minWidth = 5;
        private int minHeight = 4;
        private int maxWidth = 15;
        private int maxHeight = 16;
        private boolean blockFuel;
        private @Nullable Supplier<? extends FuelElementItem> fuelSalt;
        private @Nullable Supplier<? extends Item> blanketSalt;
        private @Nullable Supplier<? extends Item> bredBlanket;
        private @Nullable Supplier<? extends FuelElementItem> fuelElement;
        private int pulseBank = -1;
        private double maxBoron;
        private boolean flowControl;
        private Direction.Axis axis = Direction.Axis.Y;
        private boolean onlineRefuelling;
        private double refuellingPower = Double.POSITIVE_INFINITY;
        private boolean pebbleBed;
        private Meltdown.Tier meltdown = Meltdown.Tier.NUCLEAR;
        private double temperatureSetpoint;
        private boolean sealedFuel;
        private Supplier<? extends Block> casing;
        private Supplier<? extends Block> controller;
        private final List<Supplier<? extends Block>> faceBlocks = new ArrayList<>();
        private final Map<Supplier<? extends Block>, ColumnKind> interior = new LinkedHashMap<>();
        private final Map<Supplier<? extends Block>, Part> parts = new LinkedHashMap<>();
        private final EnumSet<Part> requiredParts = EnumSet.noneOf(Part.class);
        /**
         * Air counts as an empty channel unless air() changes it.
         */
        private ColumnKind air = ColumnKind.CHANNEL;

        private Builder(String id, ReactorDesign design) {
            this.id = id;
            this.design = design;
        }

        public Builder cooling(Cooling cooling, @Nullable SteamGrade steam) {
            this.cooling = cooling;
            this.steam = steam;
            return this;
        }

        public Builder size(int minWidth, int minHeight, int maxWidth, int maxHeight) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder casing(Supplier<? extends Block> block) {
            this.casing = block;
            return this;
        }

        public Builder controller(Supplier<? extends Block> block) {
            this.controller = block;
            return this;
        }

        /** A block allowed in the face of the structure. */
        public Builder face(Supplier<? extends Block> block) {
            faceBlocks.add(block);
            return this;
        }

        /** A machinery block that performs a part; it also counts as a face block. */
        public Builder part(Supplier<? extends Block> block, Part part, boolean required) {
            // Every machinery block is also added as a face block, so it may sit in the skin.
            faceBlocks.add(block);
            // Registering the same block again replaces its part; the face list then holds it
            // twice.
            parts.put(block, part);
            if (required) {
                // Requirement is only ever added; a later call with false does not clear it.
                requiredParts.add(part);
            }
            return this;
        }

        public Builder column(Supplier<? extends Block> block, ColumnKind kind) {
            // Re-registering a block replaces its column kind.
            interior.put(block, kind);
            return this;
        }

        /** What an air block counts as inside the core; {@code null} makes air foreign. */
        public Builder air(@Nullable ColumnKind kind) {
            this.air = kind;
            return this;
        }

        /** The fuel channels take fuel blocks instead of fuel elements. */
        public Builder blockFuel() {
            this.blockFuel = true;
            return this;
        }

        /** The fuel is a circulating salt. */
        public Builder circulatingFuel(Supplier<? extends FuelElementItem> enrichedSalt) {
            this.fuelSalt = enrichedSalt;
            return this;
        }

        /** A fertile blanket salt. */
        public Builder blanket(Supplier<? extends Item> fertile) {
            this.blanketSalt = fertile;
            return this;
        }

        /** A fertile blanket salt and the salt it breeds into. */
        public Builder blanket(Supplier<? extends Item> fertile, Supplier<? extends Item> bred) {
            this.blanketSalt = fertile;
            this.bredBlanket = bred;
            return this;
        }

        public Builder fuelElements(Supplier<? extends FuelElementItem> element) {
            this.fuelElement = element;
            return this;
        }

        /** Takes boron in the coolant, up to the given concentration. */
        public Builder boron(double maxPpm) {
            this.maxBoron = maxPpm;
            return this;
        }

        /** The coolant flow is adjustable. */
        public Builder flowControl() {
            this.flowControl = true;
            return this;
        }

        /** Which way the channels run. */
        public Builder axis(Direction.Axis axis) {
            this.axis = axis;
            return this;
        }

        /** A runaway ends as a supernova rather than a nuclear meltdown. */
        public Builder supernova() {
            this.meltdown = Meltdown.Tier.SUPERNOVA;
            return this;
        }

        /** Fuel may be loaded while the core runs, with no power limit. */
        public Builder onlineRefuelling() {
            this.onlineRefuelling = true;
            return this;
        }

        /** Online refuelling with a power limit. */
        public Builder onlineRefuelling(double maxPowerWatts) {
            // Turns refuelling on and sets the limit, which otherwise stays infinite.
            this.onlineRefuelling = true;
            this.refuellingPower = maxPowerWatts;
            return this;
        }

        /** A pebble bed, which also refuels online. */
        public Builder pebbleBed() {
            // A pebble bed turns on online refuelling but leaves the power limit at infinity.
            this.onlineRefuelling = true;
            this.pebbleBed = true;
            return this;
        }

        /** The coolant temperature setpoint. */
        public Builder temperatureControl(double setpoint) {
            this.temperatureSetpoint = setpoint;
            return this;
        }

        /** Loaded fuel is sealed; implies block fuel. */
        public Builder sealedFuel() {
            // Sealed fuel forces block fuel, so it clashes in build() with fuel elements or a fuel
            // salt.
            this.blockFuel = true;
            this.sealedFuel = true;
            return this;
        }

        /** The control bank used for pulses. */
        public Builder pulse(int bank) {
            this.pulseBank = bank;
            return this;
        }

        public ReactorType build() {
            // A casing and a controller are required because the structure checks call their
            // suppliers.
            if (casing == null || controller == null) {
                throw new IllegalStateException("Reactor type " + id + " needs a casing and a controller");
            }
            // Exactly one fuel form: block fuel, fuel elements or a circulating salt. For example,
            // block fuel plus a salt counts 2 and is rejected.
            int elements = (blockFuel ? 1 : 0) + (fuelElement != null ? 1 : 0) + (fuelSalt != null ? 1 : 0);
            if (elements != 1) {
                throw new IllegalStateException("Reactor type " + id
                    + " needs exactly one of block fuel, fuel elements or a circulating fuel salt");
            }
            // The design and the type must agree on circulating fuel, which is true here only when
            // a fuel salt is set.
            if ((fuelSalt != null) != design.circulatingFuel) {
                throw new IllegalStateException("Reactor type " + id
                    + " and its design disagree about circulating fuel");
            }
            return new ReactorType(this);
        }
    }
}
