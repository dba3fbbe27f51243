package dev.criticality.reactor;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.content.industrial.Humming;
import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.content.material.Material;
import dev.criticality.content.material.ModMaterials;
import dev.criticality.core.MathUtil;
import dev.criticality.core.Units;
import dev.criticality.core.neutronics.ControlRodBank;
import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.LoopKind;
import dev.criticality.core.reactor.ReactorCore;
import dev.criticality.core.reactor.ReactorInputs;
import dev.criticality.inspect.Inspection;
import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureControllerBlockEntity;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.multiblock.StructurePortBlockEntity;
import dev.criticality.multiblock.StructureType;
import dev.criticality.platform.Caps;
import dev.criticality.platform.DataContext;
import dev.criticality.registry.ModSounds;
import dev.criticality.sound.SoundHooks;
import dev.criticality.transfer.EnergyHandler;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;
import dev.criticality.transfer.ItemHandler;
import dev.criticality.util.Climate;
import dev.criticality.util.Format;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A formed reactor: owns the {@link ReactorLattice lattice}, the {@link ReactorCore core} it drives,
 * and a {@link HeatSink} for the design's loop. This class handles scanning, fuel, rods, ports, sync
 * and the screen.
 */
public class ReactorControllerBlockEntity extends StructureControllerBlockEntity implements Humming {

    public static final int COMMAND_ROD_TARGET = 0; // bank, value = target fraction
    public static final int COMMAND_ALL_RODS = 1; // value = target fraction
    public static final int COMMAND_SCRAM = 2;
    public static final int COMMAND_RESET = 3;
    public static final int COMMAND_AUTO = 4; // value = 0/1
    public static final int COMMAND_SETPOINT = 5;
    public static final int COMMAND_TRIPS = 6; // value = 0/1
    public static final int COMMAND_PULSE = 7; // pulsing reactor only
    public static final int COMMAND_PUMPS = 8;
    public static final int COMMAND_BORON = 9;
    public static final int COMMAND_FLOW = 10;
    public static final int COMMAND_SALT = 11; // salt reactor: 1 = fill wanted, 0 = drain wanted

    /** The lowest flow target the operator may set. */
    public static final double MIN_FLOW = 0.2;

    private static final double FLOW_RATE = 0.02;

    /** Boric acid one borax adds to the tank. */
    public static final double BORON_PER_BORAX = 0.5;

    /** The boric acid tank's capacity. */
    public static final double BORIC_ACID_CAPACITY = 32.0;

    /** How long the alarm horn keeps sounding once a fresh alarm raises it. */
    private static final int HORN_TICKS = 200;

    /** Ticks the fuel handler stays busy after a move made with the rods not fully in. */
    public static final int FUELLING_TICKS = 100;

    /** Ticks between pebble moves. */
    public static final int PEBBLE_TICKS = 100;

    /** What the charge machine holds before it must be fed. */
    public static final int PEBBLE_HOPPER = 32;

    /** What it can set aside before it must be emptied. */
    public static final int PEBBLE_DISCHARGE = 32;

    /** The pebble bed's item slots: the feed slot takes fresh pebbles, the spent slot gives used ones. */
    public static final int PEBBLE_FEED_SLOT = 0;

    public static final int PEBBLE_SPENT_SLOT = 1;

    /** How many ticks a pulse keeps the trips off before the rods are dropped again. */
    private static final int PULSE_TICKS = 10;

    /** The power below which a pulse may be armed. */
    private static final double PULSE_READY = 0.01;

    /** The largest pulse-bank worth, in dollars, that may be fired with the trips on. */
    public static final double PULSE_LIMIT = 3.5;

    public static final int MAX_BANKS = 4;

    /**
     * Tuning of the automatic power regulator: the startup rate allowed far below power and near
     * power, the rate demanded per decade of power error, the gain from rate error to reactivity rate,
     * and the clamp on that reactivity rate.
     */
    private static final double REGULATOR_SOURCE_RATE = 3.0;
    private static final double REGULATOR_POWER_RATE = 0.9;
    private static final double REGULATOR_POWER_GAIN = 4.0;
    private static final double REGULATOR_RATE_GAIN = 0.002;
    private static final double REGULATOR_MAX_REACTIVITY_RATE = 0.0005;

    private static final double HEAT_UP_POWER = 0.3;

    /** The power floor of temperature control while the heat can still be carried away. */
    private static final double STANDBY_POWER = 0.005;

    /** Power demand per degree of outlet temperature error. */
    private static final double TEMPERATURE_GAIN = 0.005;

    /** The lowest outlet temperature the operator may set. */
    private static final double MIN_TEMPERATURE_SETPOINT = Units.fromCelsius(100.0);

    /** The most corium blocks placed in one tick. */
    private static final int MAX_CORIUM_PER_TICK = 4;

    /** The corium gauge one corium block takes. */
    private static final double FUEL_PER_CORIUM = 16.0;

    /** The hydrogen that has to gather before it burns. */
    private static final double HYDROGEN_BURST = 24.0;

    /** Per-zone arrays dropped from the saved core when the lattice changes shape. */
    private static final String[] ZONE_KEYS = {
        "fuelBlocks", "fuelQuality", "burnup", "damage", "melted", "filmBoiling",
        "fuelTemperature", "coolantEnthalpy", "moderatorTemperature", "shape",
        "poisons", "decay", "pipesFailed"
    };

    /** One fuel charge: its quality and its burnup. */
    private record FuelLoad(double quality, double burnup) {}

    private final ReactorType type;
    private final ReactorStructure structure;
    private final HeatSink sink;
    private final ReactorInputs inputs = new ReactorInputs();

    /** Per-bank targets, GUI-tunable; bank 0 belongs to the automatic regulator while it is on. */
    private final double[] bankTargets = new double[MAX_BANKS];

    private final ReactorReadout readout = new ReactorReadout();
    private final FuelPort fuelPort = new FuelPort();

    @Nullable private ReactorLattice lattice;
    @Nullable private ReactorCore core;

    /** Zones in the order they are loaded: centre out, or edge in for a pebble bed. */
    private int[] loadingOrder = new int[0];

    /** The core saved while the structure is unformed, restored by the next rebuild. */
    @Nullable private CompoundTag savedCore;
    private String savedLattice = "";
    private long savedBase;

    /** Ticks until the fuel handler may move again. */
    private int fuellingCooldown;

    /** A pebble reactor's hopper and discharge queues. */
    private final ArrayDeque<FuelLoad> pebbleFeed = new ArrayDeque<>();
    private final ArrayDeque<FuelLoad> pebbleSpent = new ArrayDeque<>();
    private int pebbleCooldown;
    private int pebbleCursor;

    /** How many pebble moves the bed has made. */
    private long pebblesCycled;

    private boolean autoControl;
    private double setpoint = 0.01; // a power fraction, or an outlet temperature for a temperature-controlled type
    private boolean scramRequested;
    private boolean pumpsOn = true;

    /** The flow the operator asked for - GUI-set. */
    private double flowTarget = 1.0;

    /** The flow the pumps are actually asked for now, slewing toward {@link #flowTarget}. */
    private double flowDemand = 1.0;

    /** The boron the operator asked for - GUI-set, ceilinged by the reactor type. */
    private double boronTarget;

    /** The boric acid tank; boron added to the loop is paid for from it. */
    private double boricAcid;

    private final EnumSet<Alarm> soundedAlarms = EnumSet.noneOf(Alarm.class);
    private int hornTicks;

    /** Whether the rods moved this tick, decided server-side and synced so clients play the drive sound. */
    private boolean rodsMoving;

    private boolean syncedHorn;
    private boolean syncedRodsMoving;
    private double syncedPumpSpeed;

    /** Ticks an armed pulse still has the trips suppressed. */
    private int pulseTicks;

    /**
     * This starts at Integer.MIN_VALUE so that the first formed tick always differs from it and
     * forces a sync.
     */
    private int syncedHalfDecade = Integer.MIN_VALUE;
    private int syncCooldown;
    private long lastVentEffect;

    private final Meltdown meltdown = new Meltdown();

    /** Leftover corium gauge that has not yet been made a block. */
    private double coriumCarry;

    // client mirror of the lattice & power, for the renderer and the readout
    @Nullable
    private BlockPos clientCorner;

    private int clientWidth;
    private int clientHeight;
    private String clientCells = "";
    private double clientPower;
    private double clientPumpSpeed;
    private boolean clientHorn;
    private boolean clientRodsMoving;

    public ReactorControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, ReactorType reactorType,
            HeatSink sink) {
        super(type, pos, state);
        this.type = reactorType;
        this.structure = new ReactorStructure(reactorType);
        this.sink = sink;
        Arrays.fill(bankTargets, 1.0);
        if (reactorType.temperatureSetpoint > 0) setpoint = reactorType.temperatureSetpoint;
    }

    /** The reactor type, the policy the machines and the screen branch on. */
    public ReactorType reactorType() { return type; }

    /** This reactor's loop. */
    public HeatSink sink() { return sink; }

    @Override
    protected StructureType structureType() {
        return structure;
    }

    @Override
    protected void onFormed(StructureLayout layout) {
        rebuild(layout);
    }

    @Override
    protected void onRescan(StructureLayout layout) {
        var result = ReactorLattice.scan(level, layout.bounds(), type);
        // A rescan rebuilds only when a valid lattice is found and its signature differs. An
        // unchanged lattice keeps the live core.
        if (result.lattice() != null && (lattice == null
                || !result.lattice().signature().equals(lattice.signature()))) {
            rebuild(layout);
        }
    }

    @Override
    protected void onUnformed() {
        if (core != null && lattice != null) {
            savedCore = saveCore(core);
            savedLattice = lattice.signature();
            savedBase = lattice.base().asLong();
        }
        core = null;
        lattice = null;
    }

    private void rebuild(StructureLayout layout) {
        var result = ReactorLattice.scan(level, layout.bounds(), type);
        if (result.lattice() == null) return;
        var fresh = result.lattice();
        boolean wasFormed = core != null && lattice != null;
        // If the structure was already formed, the live core is saved. Otherwise the core stored
        // by onUnformed or readController is used.
        var saved = wasFormed ? saveCore(core) : savedCore;
        String oldLattice = wasFormed ? lattice.signature() : savedLattice;
        // savedBase is only meaningful when savedLattice is non-empty. fuelByColumn is reached
        // only when a saved core exists.
        var oldBase = wasFormed ? lattice.base() : BlockPos.of(savedBase);

        // a fresh core at ambient temperature, on the geometry the lattice scan found
        var newCore = new ReactorCore(type.design, fresh.geometry(),
                Climate.ambientTemperature(level, worldPosition));
        // block-fuelled and circulating-fuel cores start fully loaded
        if (type.blockFuel || type.circulatingFuel) {
            // a salt core takes the loop's burnup
            double burnup = sink instanceof MoltenSaltSink salt ? salt.burnup() : 0.0;
            // Block-fuelled and circulating-fuel cores are loaded at full quality in every zone
            // before any saved state is applied. The saved state then overwrites them when the
            // lattice shape is unchanged.
            for (int z = 0; z < newCore.zoneCount(); z++) newCore.loadFuel(z, fresh.height(), 1.0, burnup);
        }
        Map<Long, FuelLoad> migrated = new HashMap<>();
        if (saved != null) {
            var state = saved.copy();
            // The per-zone arrays are only meaningful for the exact cell layout they were saved
            // with, so any signature change drops them.
            if (!fresh.signature().equals(oldLattice)) {
                // the grid changed shape: the per-zone state is dropped, and loaded elements are
                // collected by the column they sat in
                if (!type.blockFuel) migrated = fuelByColumn(state, oldLattice, oldBase);
                for (String key : ZONE_KEYS) state.remove(key);
            }
            newCore.load(new NbtState(state));
        }
        // an element whose column is still a fuel channel is loaded back into it
        var geometry = fresh.geometry();
        // The loop ends early once every carried element has been placed.
        for (int z = 0; z < newCore.zoneCount() && !migrated.isEmpty(); z++) {
            // Each carried element is removed as it is placed, so whatever is left in the map
            // afterwards has no channel and drops as items.
            var carried = migrated.remove(fresh.column(geometry.zoneX(z), geometry.zoneY(z)).asLong());
            if (carried != null) newCore.loadFuel(z, fresh.height(), carried.quality(), carried.burnup());
        }
        // what cannot find a channel is dropped as items
        var element = type.fuelElement();
        if (element != null) {
            for (var load : migrated.values()) dropStack(
                    element.create(load.quality(), load.burnup()));
        }
        // This reconciliation runs after saved state is applied, so the block marks in the world
        // win over whatever the save says.
        if (type.sealedFuel) reconcileSealedFuel(newCore, fresh);

        core = newCore;
        lattice = fresh;
        double centreX = (geometry.width() - 1) / 2.0;
        double centreY = (geometry.depth() - 1) / 2.0;
        Comparator<Integer> byRadius =
                Comparator.comparingDouble(z -> Math.hypot(
                        geometry.zoneX(z) - centreX, geometry.zoneY(z) - centreY));
        // The pebble bed loads edge first, the reverse of the centre-out order used elsewhere.
        if (type.pebbleBed) byRadius = byRadius.reversed();
        loadingOrder = IntStream.range(0, newCore.zoneCount()).boxed()
                .sorted(byRadius).mapToInt(Integer::intValue).toArray();
        sink.configure(type, fresh, ReactorParts.scan(level, layout.bounds(), type));
        savedCore = null;
        savedLattice = "";
        // Bank targets are reset from the new core so a rebuild does not apply stale targets to
        // banks that moved or no longer exist. Slots past the core's bank count go to fully in.
        for (int b = 0; b < MAX_BANKS; b++) bankTargets[b] = b < newCore.bankCount() ? newCore.bank(b).target() : 1.0;
        setChanged();
        syncToClients();
    }

    /** Reads every loaded element off saved channel data, keyed by the column it sat in. */
    private static Map<Long, FuelLoad> fuelByColumn(CompoundTag saved, String signature, BlockPos base) {
        Map<Long, FuelLoad> loaded = new HashMap<>();
        var state = new NbtState(saved);
        double[] blocks = state.getDoubles("fuelBlocks");
        double[] quality = state.getDoubles("fuelQuality");
        double[] burnup = state.getDoubles("burnup");
        double[] melted = state.getDoubles("melted");
        // The signature is read as "<width>x...<axis>:<cells>". The width comes before the first
        // 'x', the axis letter sits just before the ':', and the cells follow it. A signature
        // without ':' returns an empty map.
        int divider = signature.indexOf(':');
        if (blocks == null || quality == null || burnup == null || divider < 0) return loaded;
        int width = Integer.parseInt(signature.substring(0, signature.indexOf('x')));
        // Only 'x' and 'z' name horizontal axes; any other character is taken as Y.
        var axis = switch (signature.charAt(divider - 1)) {
            case 'x' -> Direction.Axis.X;
            case 'z' -> Direction.Axis.Z;
            default -> Direction.Axis.Y;
        };
        String cells = signature.substring(divider + 1);
        int zone = 0;
        // The zone index advances only on fuel cells, so zone n is the n-th fuel cell in row-major
        // order. Scanning stops once the saved arrays run out.
        for (int i = 0; i < cells.length() && zone < blocks.length; i++) {
            if (cells.charAt(i) != ColumnKind.FUEL.symbol) continue;
            // a melted channel is not carried over
            if (blocks[zone] > 0 && (melted == null || melted[zone] < 0.5)) {
                // The cell index is split into x = i % width and y = i / width. With width 5, cell
                // 12 is x 2, y 2. The result is turned into a world position, so the map key
                // survives a change of grid shape.
                BlockPos channel = base.offset(ReactorLattice.offset(axis, i % width, i / width, 0));
                loaded.put(channel.asLong(), new FuelLoad(quality[zone], burnup[zone]));
            }
            zone++;
        }
        return loaded;
    }

    /**
     * Makes the core's used-up state agree with the {@link SealedFuelBlock#SPENT} marks on the
     * sealed fuel blocks of each channel.
     */
    private void reconcileSealedFuel(ReactorCore core, ReactorLattice lattice) {
        var geometry = lattice.geometry();
        for (int z = 0; z < core.zoneCount(); z++) {
            BlockPos column = lattice.column(geometry.zoneX(z), geometry.zoneY(z));
            boolean channelSpent = false;
            // One spent block anywhere up the column marks the whole channel spent.
            for (int i = 0; i < lattice.height() && !channelSpent; i++) {
                channelSpent = SealedFuelBlock.spent(level.getBlockState(column.offset(
                        ReactorLattice.offset(lattice.axis(), 0, 0, i))));
            }
            boolean coreSpent = usedUp(core, z);
            if (channelSpent && !coreSpent) {
                // The block marks win. A spent mark forces burnup 1, and a missing mark on a
                // used-up zone reloads fresh fuel with burnup 0.
                core.loadFuel(z, lattice.height(), 1.0, 1.0);
            } else if (!channelSpent && coreSpent) {
                core.loadFuel(z, lattice.height(), 1.0, 0.0);
            }
        }
    }

    /** Fuel burnt out, heat pipes failed, or the channel melted. */
    private static boolean usedUp(ReactorCore core, int zone) {
        return core.zoneBurnup(zone) >= 1.0 || core.zonePipesFailed(zone) || core.zoneMelted(zone);
    }

    /** Once a second, marks the sealed fuel blocks of used-up channels as spent. */
    private void markSpentModules() {
        // This runs only every 20 ticks, once a second.
        if (!type.sealedFuel || core == null || lattice == null || level.getGameTime() % 20L != 0L) return;
        var geometry = lattice.geometry();
        for (int z = 0; z < core.zoneCount(); z++) {
            if (!usedUp(core, z)) continue;
            BlockPos column = lattice.column(geometry.zoneX(z), geometry.zoneY(z));
            for (int i = 0; i < lattice.height(); i++) {
                BlockPos pos = column.offset(ReactorLattice.offset(lattice.axis(), 0, 0, i));
                BlockState state = level.getBlockState(pos);
                // The property check skips blocks in the column that are not sealed fuel.
                // Already-marked blocks are left alone to avoid needless block updates.
                if (state.hasProperty(SealedFuelBlock.SPENT) && !state.getValue(SealedFuelBlock.SPENT)) {
                    level.setBlock(pos, state.setValue(SealedFuelBlock.SPENT, true), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Empties a queue onto the floor, stacking runs of equal charges. */
    private void dropCharges(FuelElementItem element, ArrayDeque<FuelLoad> charges) {
        ItemStack run = ItemStack.EMPTY;
        FuelLoad last = null;
        for (var charge : charges) {
            // Consecutive equal charges share a stack until it is full. Equal charges that are not
            // adjacent become separate stacks.
            if (charge.equals(last) && run.getCount() < run.getMaxStackSize()) {
                run.grow(1);
            } else {
                if (!run.isEmpty()) dropStack(run);
                run = element.create(charge.quality(), charge.burnup());
                last = charge;
            }
        }
        if (!run.isEmpty()) dropStack(run);
        // The queue is cleared so the same charges cannot drop twice.
        charges.clear();
    }

    private static CompoundTag saveCore(ReactorCore core) {
        var tag = new CompoundTag();
        core.save(new NbtState(tag));
        return tag;
    }

    @Override
    public void dropContents() {
        // fuel salt comes back as items, one per 500 units of salt
        var fuelSalt = type.fuelSalt();
        if (fuelSalt != null && sink instanceof MoltenSaltSink salt) {
            int mb = salt.totalSalt();
            while (mb >= MoltenSaltSink.SALT_PER_ITEM) {
                // Salt goes back in stacks of at most 64 pieces of 500 units. For 33000 units, 66
                // pieces drop as 64 then 2. The loop stops once fewer than 500 units remain.
                int pieces = Math.min(64, mb / MoltenSaltSink.SALT_PER_ITEM);
                dropStack(fuelSalt.create(1.0, salt.burnup()).copyWithCount(pieces));
                mb -= pieces * MoltenSaltSink.SALT_PER_ITEM;
            }
            // The sink is cleared after dropping so a second call cannot duplicate the salt.
            salt.clear();
        }
        // the breeder salt's thorium

        var blanketSalt = type.blanketSalt();
        if (blanketSalt != null && sink instanceof BreederSaltSink breeder) {
            int pieces = breeder.thoriumPieces();
            while (pieces > 0) {
                dropStack(new ItemStack(blanketSalt, Math.min(64, pieces)));
                pieces -= 64;
            }
            // The blanket's capacity is set to zero once its thorium has dropped, for the same
            // reason.
            breeder.blanket().setCapacity(0);
        }
        // a fast breeder's blanket: fresh assemblies and irradiated ones

        var fastBlanket = fastBlanket();
        var bred = type.bredBlanket();
        if (fastBlanket != null && blanketSalt != null && bred != null) {
            int pieces = fastBlanket.assemblyPieces();
            while (pieces > 0) {
                dropStack(new ItemStack(blanketSalt, Math.min(64, pieces)));
                pieces -= 64;
            }
            pieces = fastBlanket.irradiatedReady();
            while (pieces > 0) {
                dropStack(new ItemStack(bred, Math.min(64, pieces)));
                pieces -= 64;
            }
            // The blanket is cleared after both its fresh and irradiated assemblies have dropped.
            fastBlanket.clearBlanket();
        }
        // pebbles waiting in the hopper or set aside
        var element = type.fuelElement();
        if (element != null) {
            dropCharges(element, pebbleFeed);
            dropCharges(element, pebbleSpent);
        }
        // elements loaded in the core come back as items
        var state = core != null ? saveCore(core) : savedCore;
        if (element == null || state == null) return;
        var data = new NbtState(state);
        double[] blocks = data.getDoubles("fuelBlocks");
        double[] quality = data.getDoubles("fuelQuality");
        double[] burnup = data.getDoubles("burnup");
        double[] melted = data.getDoubles("melted");
        if (blocks == null || quality == null || burnup == null) return;
        for (int zone = 0; zone < blocks.length; zone++) {
            // a melted channel gives nothing back
            if (blocks[zone] > 0 && (melted == null || melted[zone] < 0.5)) {
                dropStack(element.create(quality[zone], burnup[zone]));
            }
        }
        // The saved core is discarded after its elements drop, so a later rebuild cannot bring
        // them back as loaded fuel.
        savedCore = null;
    }

    // region simulation

    @Override
    protected void formedTick(StructureLayout layout) {
        if (core == null) {
            // no live core yet: rebuild it, from the saved core if there is one
            rebuild(layout);
            if (core == null) return;
        }

        double ambient = Climate.ambientTemperature(level, worldPosition);
        inputs.ambientTemperature = ambient;
        applyTimeScales();

        // The pump demand slews by 0.001 per tick. Going from the 0.2 minimum to 1.0 takes 800
        // ticks.
        flowDemand = MathUtil.moveTowards(flowDemand, flowTarget, 0.001);
        inputs.pumpDemand = pumpsOn ? flowDemand : 0.0;
        sink.prepare(inputs, ambient, core);

        // when the pulse window runs out, the rods are dropped
        if (pulseTicks > 0 && --pulseTicks == 0) scramRequested = true;

        inputs.scram = scramRequested;
        // A scram request is consumed after one tick so it is not re-sent every tick.
        scramRequested = false;

        control();

        double boronBefore = core.boronPpm();
        if (type.maxBoron > 0) {
            // boron can only be raised as far as the acid in the tank allows
            double target = Math.min(boronTarget, type.maxBoron);
            double cooling = sink.loopMass();
            if (target > boronBefore && cooling > 0) {
                // The boron target can rise above the present concentration only as far as the
                // tank can pay for. One ppm over the loop mass costs loopMass * 1e-6 of acid. With
                // a loop mass of 20000 and 0.5 acid left, the ceiling is 0.5 / 0.02 = 25 ppm above
                // the current boron. An empty loop mass skips the cap so the division is never by
                // zero.
                target = Math.min(target, boronBefore + boricAcid / (cooling * 1.0e-6));
            }
            inputs.boronTarget = target;
        }

        // the trips are off while a pulse is armed, and restored afterwards
        double rodsBefore = totalInsertion();
        boolean trips = inputs.tripsEnabled;
        // The operator's trip setting is overridden only for this core tick and restored at once,
        // so the saved value is never the suppressed one.
        if (pulseTicks > 0) inputs.tripsEnabled = false;
        core.tick(inputs);
        inputs.tripsEnabled = trips;

        // boron added to the loop is paid for from the tank
        double added = core.boronPpm() - boronBefore;
        // Only a rise in boron is charged, at the same loopMass * 1e-6 per ppm used for the cap
        // above. The tank is floored at zero, so a rise the core makes beyond the cap never drives
        // it negative.
        if (added > 0) boricAcid = Math.max(0, boricAcid
                - added * sink.loopMass() * 1.0e-6);

        sink.accept(core.heatDelivered(), core);

        // a circulating-fuel core with almost no fuel drops out of automatic control
        if (type.circulatingFuel && autoControl && core.fuelLevel() <= 0.02) {
            autoControl = false;
        }

        pushOutputs(layout);
        circulatePebbles();
        markSpentModules();
        react(core.events());
        spillCorium(layout);
        burnHydrogen(layout);
        armMeltdown(layout);
        // A meltdown that finishes removes this block, so nothing after it may run.
        if (runMeltdown()) return;
        ventEffects(layout.bounds(), sink.venting());
        cavityEffects(layout.bounds());
        updateSounds(Math.abs(totalInsertion() - rodsBefore));

        setActive(core.fissionPower() > 1.0e-3);
        setChanged();
        // The power is bucketed into half-decades so clients are resynced only when it changes
        // noticeably. Power 0.05 gives log10 = -1.30, doubled to -2.60, floored to -3. Power 0.5
        // lands in bucket -1. The 1e-12 floor keeps a zero power from reaching log10 and giving
        // negative infinity.
        int halfDecade = (int) Math.floor(2.0 * Math.log10(Math.max(core.fissionPower(), 1.0e-12)));
        // A sync needs both a changed bucket and an expired 10-tick cooldown, which limits
        // power-driven syncs to at most one every half second.
        if (--syncCooldown <= 0 && halfDecade != syncedHalfDecade) {
            syncedHalfDecade = halfDecade;
            syncCooldown = 10;
            syncToClients();
        }
    }

    /** Copies the configured time scales for poisons, decay and burnup into the core inputs. */
    private void applyTimeScales() {
        inputs.poisonTimeScale = CriticalityConfig.POISON_TIME_SCALE.getAsDouble();
        inputs.decayTimeScale = CriticalityConfig.DECAY_TIME_SCALE.getAsDouble();
        inputs.burnupTimeScale = CriticalityConfig.BURNUP_TIME_SCALE.getAsDouble();
    }

    /**
     * Brings a formed reactor straight to the given power with automatic control on. The setpoint
     * becomes the type's temperature setpoint, or the given power if it has none.
     */
    public void startAt(double power) {
        if (core == null || level == null) return;

        double ambient = Climate.ambientTemperature(level, worldPosition);
        inputs.ambientTemperature = ambient;
        applyTimeScales();
        flowDemand = flowTarget;
        inputs.pumpDemand = pumpsOn ? flowDemand : 0.0;
        sink.startAt(power, inputs, core);
        core.initializeAtPower(power, inputs, 0);

        // Bank targets follow the rods set by initializeAtPower, so the next control() does not
        // move them back.
        for (int b = 0; b < core.bankCount() && b < MAX_BANKS; b++) {
            bankTargets[b] = core.bank(b).insertion();
        }
        autoControl = true;
        setpoint = type.temperatureSetpoint > 0 ? type.temperatureSetpoint : power;
        setChanged();
        syncToClients();
    }

    private double totalInsertion() {
        double total = 0.0;
        for (int b = 0; b < core.bankCount(); b++) {
            total += core.bank(b).insertion();
        }
        return total;
    }

    private void updateSounds(double rodTravel) {
        // the horn restarts only when a new alarm-level alarm appears
        var now = EnumSet.noneOf(Alarm.class);
        for (var alarm : core.alarms()) {
            if (alarm.severity().ordinal() >= Alarm.Severity.ALARM.ordinal()) now.add(alarm);
        }
        // The horn restarts for any alarm not present last tick. Alarms that merely persist or
        // clear never restart it.
        if (!soundedAlarms.containsAll(now)) hornTicks = HORN_TICKS;
        soundedAlarms.clear();
        soundedAlarms.addAll(now);
        if (hornTicks > 0) hornTicks--;

        if (fuellingCooldown > 0) fuellingCooldown--;
        // A tripped core's rod fall does not play the drive sound.
        rodsMoving = rodTravel > 1.0e-7 && !core.tripped();
        boolean hornSounds = hornTicks > 0;
        double pumps = sink.hum(core);
        // The pump speed must change by more than 0.05 to cause a sync, which keeps small drift
        // from flooding clients.
        if (hornSounds != syncedHorn || rodsMoving != syncedRodsMoving
                || Math.abs(pumps - syncedPumpSpeed) > 0.05) {
            syncedHorn = hornSounds;
            syncedRodsMoving = rodsMoving;
            syncedPumpSpeed = pumps;
            syncToClients();
        }
    }

    /** Steam clouds above the structure and the vent sound while the loop is venting. */
    private void ventEffects(Bounds bounds, double ventFlow) {
        if (ventFlow <= 0.0 || level.getGameTime() % 4L != 0L
                || !(level instanceof ServerLevel server)) return;
        double cx = (bounds.min().getX() + bounds.max().getX() + 1) * 0.5;
        double cz = (bounds.min().getZ() + bounds.max().getZ() + 1) * 0.5;
        // One cloud puff per 60 units of vent flow, between 1 and 12. Flow 300 gives 5 puffs.
        int puffs = (int) MathUtil.clamp(ventFlow / 60.0, 1, 12);
        server.sendParticles(ParticleTypes.CLOUD, cx, bounds.max().getY() + 1.1, cz,
                puffs, bounds.width() * 0.15, 0.2, bounds.depth() * 0.15, 0.08);
        // Vent effects from here and from react() share lastVentEffect, so the vent sound plays at
        // most once every 40 ticks.
        if (level.getGameTime() - lastVentEffect >= 40L) {
            lastVentEffect = level.getGameTime();
            level.playSound(null, BlockPos.containing(cx, bounds.max().getY() + 1, cz),
                    ModSounds.BOILER_VENT.get(), SoundSource.BLOCKS, 0.9f, 0.6f);
        }
    }

    /**
     * Smoke rising beside the structure while passive cooling carries a noticeable share of its
     * rating; a thick column when the pumps are nearly stopped and passive heat is high.
     */
    private void cavityEffects(Bounds bounds) {
        // heat-pipe reactors have no passive cavity cooling to show

        if (type.cooling == ReactorType.Cooling.HEAT_PIPE) return;
        double decay = core.passiveHeat();
        double stack = type.design.passiveCoolingShare * core.nominalHeat();
        // No smoke below 10 % of the passive share. A design with no passive share never smokes.
        if (stack <= 0 || decay < stack * 0.1 || !(level instanceof ServerLevel server)) return;
        // The thick column needs pumps below 20 % together with passive heat above half the share.
        boolean stalled = core.pumpSpeed() < 0.2 && decay > 0.5 * stack;
        int every = stalled ? 4 : 24;
        if (level.getGameTime() % every != 0L) return;
        var wisp = stalled ? ParticleTypes.CAMPFIRE_SIGNAL_SMOKE : ParticleTypes.CAMPFIRE_COSY_SMOKE;
        BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
        for (int x : new int[] { bounds.min().getX() - 1, bounds.max().getX() + 1 }) {
            for (int z : new int[] { bounds.min().getZ(), bounds.max().getZ() }) {
                // start at the first air block above the top, up to eight blocks higher
                int y = bounds.max().getY() + 1;
                // The search for air stops eight blocks above the top. If none is found, the smoke
                // starts at that height.
                while (y < bounds.max().getY() + 9
                        && !level.getBlockState(scan.set(x, y, z)).isAir()) y++;
                double jx = x + 0.5 + (server.random.nextDouble() - 0.5) * 0.3;
                double jz = z + 0.5 + (server.random.nextDouble() - 0.5) * 0.3;
                for (ServerPlayer player : server.players()) {
                    // Particles are sent per player within 256 blocks with force set, so they show
                    // farther away than the normal particle range.
                    if (player.distanceToSqr(jx, y, jz) < 256.0 * 256.0) {
                        server.sendParticles(player, wisp, true, jx, y + 0.3, jz, 0, 0.0, 0.07, 0.0, 1.0);
                    }
                }
            }
        }
    }

    @Override
    protected void clientTick() {
        // looped sounds driven by the synced client state
        SoundHooks.loop(this, "pumps", ModSounds.COOLANT_PUMP,
                be -> be.isFormed() ? 0.45 * be.clientPumpSpeed : 0.0,
                be -> 0.6 + 0.4 * be.clientPumpSpeed);
        SoundHooks.loop(this, "alarm", ModSounds.REACTOR_ALARM,
                be -> be.isFormed() && be.clientHorn ? 0.5 : 0.0, be -> 1.0);
        SoundHooks.loop(this, "rods", ModSounds.ROD_DRIVE,
                be -> be.isFormed() && be.clientRodsMoving ? 0.35 : 0.0,
                be -> 1.0);
    }

    private void control() {
        int banks = core.bankCount();
        for (int b = 0; b < banks; b++) {
            // While automatic control is on, bank 0 is skipped here so the operator's stored
            // target does not fight the regulator below.
            if (autoControl && b == 0) continue;
            core.bank(b).setTarget(bankTargets[b]);
        }

        // under automatic control bank 0 is driven by the regulator; a tripped reactor is left alone
        if (!autoControl || core.tripped() || banks <= 0) return;

        double flux = Math.max(core.fissionPower(), 1.0e-15);
        // a temperature-controlled type chases the power its outlet setpoint calls for
        double target = type.temperatureSetpoint > 0
                ? temperatureTarget()
                : Math.min(setpoint, 0.9 * core.powerTripLimit());
        // power error in decades; far below power the allowed rate opens up toward the source rate
        double powerError = Math.log10(flux / Math.max(target, 1.0e-12));
        // This is how many decades the flux is below 1e-6. At flux 1e-8 it is 2, and at or above
        // 1e-6 it is zero or negative.
        double startupError = Math.log10(1.0e-6 / flux);
        // cutIn is 0 down to 1e-7 and reaches 1 at 1e-8 and below, so only deep source-range
        // startups get the faster allowed rate.
        double cutIn = MathUtil.clamp(startupError - 1.0, 0.0, 1.0);
        // The allowed startup rate runs from 0.9 decades near power up to 3.0 deep in the source
        // range.
        double rateLimit = MathUtil.lerp(cutIn, REGULATOR_POWER_RATE, REGULATOR_SOURCE_RATE);
        // The demanded rate is proportional to the error, 4 per decade, then clamped. At -6
        // decades it asks for +24, clamped to +3 when cutIn is 1.
        double demand = MathUtil.clamp(-REGULATOR_POWER_GAIN * powerError, -rateLimit, rateLimit);
        // The demand is compared with the measured startup rate, so the loop corrects the rate of
        // change and not the power directly.
        double rateError = demand - core.startupRate();
        // Reactivity rate is 0.002 per unit of rate error, never more than 0.0005 either way. A
        // rate error of 1 gives exactly the 0.0005 limit.
        double reactivityRate = MathUtil.clamp(REGULATOR_RATE_GAIN * rateError,
                -REGULATOR_MAX_REACTIVITY_RATE, REGULATOR_MAX_REACTIVITY_RATE);

        ControlRodBank rods = core.bank(0);
        // the local slope of the rod worth, floored at a share of the total worth so that a flat
        // part of the curve does not ask for huge moves
        double slope = Math.max(rods.differentialWorth(rods.insertion()), 0.02 * rods.worth());
        // The reactivity step over 0.05 is divided by the local worth slope to give a rod move.
        // Each tick the move is capped at 1 % of travel either way.
        double deltaInsertion = MathUtil.clamp(reactivityRate * 0.05 / slope, -0.01, 0.01);
        // A positive reactivity rate withdraws the rods, because insertion is reduced by the step.
        rods.setTarget(rods.insertion() - deltaInsertion);
        // Bank 0's target is mirrored back so that turning automatic control off leaves the rods
        // where the regulator put them.
        bankTargets[0] = rods.target();
    }

    /**
     * The power, as a share of nominal, that temperature control asks for: the heat currently
     * leaving the core plus a proportional trim on the outlet temperature error, clamped between a
     * standby floor and what the heat pipes can carry.
     */
    private double temperatureTarget() {
        var design = type.design;
        // heat leaving the core as a share of nominal
        double duty = (core.heatDelivered() / 0.05
                + core.passiveHeat()) / Math.max(1.0, core.nominalHeat());
        // Without a heat-pipe limit the delivered share counts as 1, so only the 0.85 soft ceiling
        // applies.
        double delivered = design.heatPipeLimit > 0 ? core.heatPipeCapacity() : 1.0;
        // With no heat-pipe limit, soft is max(0.3, 0.85 * 1 * 1) = 0.85. With half the pipes'
        // capacity and a limit of 1, it is max(0.3, 0.425) = 0.425. It is never below 0.3 before
        // the clamp to 1.
        double soft = Math.max(0.3, 0.85 * delivered * Math.max(1.0, design.heatPipeLimit));
        double ceiling = MathUtil.clamp(soft, 0.0, 1.0);
        // with most heat pipes gone the floor drops nearly to zero
        double standby = delivered > 0.5 ? STANDBY_POWER : 1.0e-6;
        double error = setpoint - core.outletTemperature();
        // Each degree of outlet error adds 0.5 % of nominal power. An outlet 10 degrees below the
        // setpoint asks for duty + 0.05.
        return MathUtil.clamp(duty + TEMPERATURE_GAIN * error, standby, ceiling);
    }

    private void pushOutputs(StructureLayout layout) {
        EnergyHandler energy = sink.energy();
        long toPush = energy != null && energy.canExtract() ? energy.stored() : 0;

        for (BlockPos port : layout.ports()) {
            Direction outward = layout.bounds().outward(port);
            // Ports facing an unloaded chunk are skipped so pushing never loads chunks.
            if (outward == null || !level.isLoaded(port.relative(outward))) continue;
            BlockState state = level.getBlockState(port);

            if (toPush > 0 && state.getBlock() instanceof StructurePortBlock stationPort
                    && stationPort.kind() == StructurePortBlock.Kind.ENERGY) {
                EnergyHandler target = Caps.energy(level, port.relative(outward), outward.getOpposite());
                if (target != null && target.canInsert()) {
                    long sent = target.insert(toPush, false);
                    if (sent > 0) {
                        energy.extract(sent, false);
                        // The energy budget shrinks as it is sent, so several energy ports
                        // together never extract more than was stored at the start.
                        toPush -= sent;
                    }
                }
                // An energy port never falls through to the fluid branch.
                continue;
            }

            // a fluid output port pushes the sink's tank for that port's channel
            if (state.getBlock() instanceof StructurePortBlock fluidPort
                    && fluidPort.kind() == StructurePortBlock.Kind.FLUID && state.getValue(StructurePortBlock.OUTPUT)
                    && level.getBlockEntity(port) instanceof StructurePortBlockEntity portEntity) {
                FluidTank tank = sink.outputTank(portEntity.channel());
                if (tank == null || tank.isEmpty()) continue;
                FluidHandler target = Caps.fluids(level, port.relative(outward), outward.getOpposite());
                if (target != null) {
                    // Only what the neighbour accepts is drained, so fluid is never lost.
                    int moved = target.fill(tank.fluid(), tank.amount(), false);
                    if (moved > 0) tank.drain(moved, false);
                }
            }
        }
    }

    /**
     * Turns the corium the core released into corium blocks under the structure, spreading
     * outward ring by ring and up to four layers down.
     */
    private void spillCorium(StructureLayout layout) {
        if (core == null || !(level instanceof ServerLevel server)) return;
        coriumCarry += core.takeCorium();
        // Corium gathers across ticks until at least one block's worth of 16 is there.
        if (coriumCarry < FUEL_PER_CORIUM) return;

        Bounds bounds = layout.bounds();
        int y = bounds.min().getY() - 1;
        int cx = (bounds.min().getX() + bounds.max().getX()) / 2;
        int cz = (bounds.min().getZ() + bounds.max().getZ()) / 2;
        BlockState corium = ModIndustrial.CORIUM.get().defaultBlockState();
        // At most four blocks per tick. A carry of 70 places 4 blocks and keeps 6 for later.
        int budget = Math.min((int) (coriumCarry / FUEL_PER_CORIUM), MAX_CORIUM_PER_TICK);
        int rings = Math.max(bounds.width(), bounds.depth());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int layer = 0; layer < 4 && budget > 0; layer++) {
            for (int ring = 0; ring <= rings && budget > 0; ring++) {
                for (int dx = -ring; dx <= ring && budget > 0; dx++) {
                    for (int dz = -ring; dz <= ring && budget > 0; dz++) {
                        // Only the perimeter of each square ring is visited, so blocks spread
                        // outward from the centre below the structure.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        cursor.set(cx + dx, y - layer, cz + dz);
                        // Corium is never placed on air or unloaded chunks, or on existing corium.
                        // If every spot is skipped, the carry stays for later ticks.
                        if (!server.isLoaded(cursor) || server.getBlockState(cursor).is(ModIndustrial.CORIUM.get())
                                || server.getBlockState(cursor).isAir()) continue;
                        // only non-air blocks are turned into corium
                        server.setBlock(cursor.immutable(), corium, Block.UPDATE_ALL);
                        coriumCarry -= FUEL_PER_CORIUM;
                        budget--;
                    }
                }
            }
        }
    }

    /**
     * Burns the hydrogen the core made once at least {@link #HYDROGEN_BURST} has gathered, with a
     * burst at the top of the structure scaled by how much there was.
     */
    private void burnHydrogen(StructureLayout layout) {
        if (core == null || !(level instanceof ServerLevel server) || core.hydrogen() < HYDROGEN_BURST) return;
        // All the gathered hydrogen is taken at once, not just the burst threshold's worth.
        double charge = core.takeHydrogen();
        Bounds bounds = layout.bounds();
        BlockPos centre = new BlockPos((bounds.min().getX() + bounds.max().getX()) / 2,
                bounds.max().getY(), (bounds.min().getZ() + bounds.max().getZ()) / 2);
        // The burst size is 2.5 times the multiple of the threshold, clamped to 1..4. A charge of
        // 60 gives 2.5 * 2.5 = 6.25, and anything from 96 up gives 10.
        Meltdown.hydrogenBurst(server, centre, MathUtil.clamp(charge / HYDROGEN_BURST, 1.0, 4.0) * 2.5, bounds);
    }

    /** Arms the meltdown at the tier the core's state has earned, if any, centred on the structure. */
    private void armMeltdown(StructureLayout layout) {
        if (core == null) return;
        Meltdown.Tier tier = Meltdown.earned(type, core);
        if (tier == null) return;
        Bounds b = layout.bounds();
        meltdown.arm(tier,
                BlockPos.containing((b.min().getX() + b.max().getX()) / 2.0, (b.min().getY() + b.max().getY()) / 2.0,
                        (b.min().getZ() + b.max().getZ()) / 2.0),
                b);
    }

    /** Runs an armed meltdown, also after the structure has unformed. Removes the controller when it is done. */
    private boolean runMeltdown() {
        if (!meltdown.running() || !(level instanceof ServerLevel server)) return false;
        // False means the meltdown is still in progress. The state is marked dirty each tick so
        // progress survives a save.
        if (!meltdown.tick(server, worldPosition)) {
            setChanged();
            return false;
        }
        level.removeBlock(worldPosition, false);
        return true;
    }

    @Override
    protected void idleTick() {
        // a meltdown keeps running while the structure is not formed
        runMeltdown();
    }

    /** Arms a meltdown of the given tier now, centred on the formed structure. */
    public void forceMeltdown(Meltdown.Tier tier) {
        Bounds b = formedBounds();
        if (b == null) return;
        meltdown.arm(tier, BlockPos.containing((b.min().getX() + b.max().getX()) / 2.0,
                (b.min().getY() + b.max().getY()) / 2.0, (b.min().getZ() + b.max().getZ()) / 2.0), b);
    }

    public Meltdown meltdown() {
        return meltdown;
    }

    /** Acts on what the core reported: the trip sound, heat pipe failure bursts and venting effects. */
    private void react(Set<ReactorCore.Event> events) {
        if (events.isEmpty() || !(level instanceof ServerLevel server)) return;

        if (events.contains(ReactorCore.Event.REACTOR_TRIP)) {
            // A trip always ends automatic control, so a reset does not have the regulator
            // withdraw rods on its own.
            autoControl = false;
            level.playSound(null, worldPosition, ModSounds.SCRAM.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        if (events.contains(ReactorCore.Event.HEAT_PIPE_FAILURE) && formedBounds() != null) {
            // a failed heat pipe bursts at the top of the structure with flames and smoke
            Bounds bounds = formedBounds();
            BlockPos centre = new BlockPos(
                    (bounds.min().getX() + bounds.max().getX()) / 2, bounds.max().getY(),
                    (bounds.min().getZ() + bounds.max().getZ()) / 2);
            Meltdown.hydrogenBurst(server, centre, 2.0, bounds);
            server.sendParticles(ParticleTypes.FLAME, centre.getX() + 0.5, centre.getY() + 1.2,
                    centre.getZ() + 0.5, 40, bounds.width() * 0.3, 0.4, bounds.depth() * 0.3, 0.02);
            server.sendParticles(ParticleTypes.LARGE_SMOKE, centre.getX() + 0.5, centre.getY() + 1.5,
                    centre.getZ() + 0.5, 30, bounds.width() * 0.3, 0.6, bounds.depth() * 0.3, 0.03);
        }

        boolean venting = events.contains(ReactorCore.Event.RELIEF_VALVE_LIFT)
                || events.contains(ReactorCore.Event.HYDROGEN_RELEASE);
        // Vent events share the 40-tick limit with ventEffects through lastVentEffect.
        if (venting && level.getGameTime() - lastVentEffect >= 40) {
            lastVentEffect = level.getGameTime();
            if (events.contains(ReactorCore.Event.RELIEF_VALVE_LIFT)) {
                level.playSound(null, worldPosition, ModSounds.BOILER_VENT.get(), SoundSource.BLOCKS, 1.0f, 0.7f);
            }
            server.sendParticles(ParticleTypes.CLOUD, worldPosition.getX() + 0.5, worldPosition.getY() + 1.2,
                    worldPosition.getZ() + 0.5, 12, 0.4, 0.2, 0.4, 0.05);
        }
    }

    // endregion
    // region commands

    public void command(int command, int bank, double value) {
        switch (command) {
            case COMMAND_ROD_TARGET -> {
                // Out-of-range banks are ignored. Targets beyond the core's bank count are stored
                // but never applied.
                if (bank >= 0 && bank < MAX_BANKS) {
                    bankTargets[bank] = MathUtil.clamp(value, 0.0, 1.0);
                    // manual rod motion takes over from the automatic power regulator
                    if (bank == 0) autoControl = false;
                }
            }
            case COMMAND_ALL_RODS -> {
                Arrays.fill(bankTargets, MathUtil.clamp(value, 0.0, 1.0));
                autoControl = false;
            }
            case COMMAND_SCRAM -> {
                scramRequested = true;
                autoControl = false;
            }
            case COMMAND_RESET -> {
                if (core != null) {
                    core.resetTrip();
                    // the targets follow the rods where the trip left them
                    for (int b = 0; b < core.bankCount() && b < MAX_BANKS; b++) bankTargets[b] = core.bank(b).insertion();
                }
            }
            case COMMAND_AUTO -> {
                // Automatic control can only be switched on with a live, untripped core; otherwise
                // the request turns it off.
                autoControl = value > 0.5 && core != null && !core.tripped();
                // a power-controlled type starts holding the current power
                if (autoControl && type.temperatureSetpoint <= 0) {
                    // The current power is held, clamped to 1e-6..1, so a shut-down core still
                    // gets a usable setpoint.
                    setpoint = MathUtil.clamp(core.fissionPower(), 1.0e-6, 1.0);
                }
            }
            // A temperature-controlled type clamps the value to the temperature range; otherwise
            // it is a power fraction in 1e-6..1.
            case COMMAND_SETPOINT -> setpoint = type.temperatureSetpoint > 0
                    ? MathUtil.clamp(value, MIN_TEMPERATURE_SETPOINT, maxTemperatureSetpoint())
                    : MathUtil.clamp(value, 1.0e-6, 1.0);
            case COMMAND_TRIPS -> inputs.tripsEnabled = value > 0.5;
            case COMMAND_PULSE -> {
                // a pulse is armed only from low power, untripped, and within the limit while the trips are on
                if (core != null && type.pulseBank >= 0 && type.pulseBank < core.bankCount()
                        && !core.tripped() && core.fissionPower() < PULSE_READY
                        && pulseTicks == 0
                        && (!inputs.tripsEnabled || pulseWorth() <= PULSE_LIMIT)) {
                    core.resetPeakPower();
                    // The pulse bank is pulled fully out at once, without travel time.
                    core.bank(type.pulseBank).setState(0.0, 0.0, false, false);
                    bankTargets[type.pulseBank] = 0.0;
                    // the regulator would otherwise drive the rods back in
                    autoControl = false;
                    pulseTicks = PULSE_TICKS;
                }
            }
            case COMMAND_PUMPS -> pumpsOn = value > 0.5;
            case COMMAND_BORON -> boronTarget = MathUtil.clamp(value, 0.0, type.maxBoron);
            case COMMAND_FLOW -> flowTarget = MathUtil.clamp(value, MIN_FLOW, 1.0);
            case COMMAND_SALT -> {
                // Draining is always allowed. Filling is allowed only with every rod fully in.
                if (sink instanceof MoltenSaltSink salt && (value < 0.5 || rodsFullyIn())) {
                    salt.setFillWanted(value > 0.5);
                }
            }
            default -> {}
        }
        setChanged();
    }

    /** The pulse bank's worth in dollars. */
    public double pulseWorth() {
        if (core == null || type.pulseBank < 0 || type.pulseBank >= core.bankCount()) return 0.0;
        // This is worth divided by beta effective. A worth of 0.0195 with beta 0.0065 is 3
        // dollars, inside the 3.5 limit. The 1e-6 floor avoids a divide by zero.
        return core.bank(type.pulseBank).worth()
                / Math.max(1.0e-6, core.betaEffective());
    }

    /**
     * The highest outlet temperature the operator may set: 50 degrees below the heat pipes' limit
     * where the design has one, otherwise 20 above the nominal outlet temperature.
     */
    private double maxTemperatureSetpoint() {
        var design = type.design;
        // With a 900-degree pipe limit the maximum setpoint is 850. It never falls below the
        // minimum setpoint.
        double limit = design.heatPipeMaxTemperature > 0
                ? design.heatPipeMaxTemperature - 50.0
                : design.nominalOutletTemperature() + 20.0;
        return Math.max(MIN_TEMPERATURE_SETPOINT, limit);
    }

    /**
     * Whether the reactor is shut down enough to move fuel: every rod fully in, or, for a type that
     * refuels online, power at or below its refuelling power.
     */
    public boolean shutDownForFuelling() {
        if (core == null) return false;
        if (rodsFullyIn()) return true;
        return type.onlineRefuelling && core.fissionPower() <= type.refuellingPower;
    }

    /** Whether every rod bank is fully inserted. */
    private boolean rodsFullyIn() {
        if (core == null) return false;
        for (int b = 0; b < core.bankCount(); b++) {
            // A bank at 0.999999 counts as fully in, so rounding in rod travel cannot block
            // fuelling.
            if (core.bank(b).insertion() < 0.999999) return false;
        }
        return true;
    }

    /** Whether the fuel handler will take the next move: shut down, and not busy unless the rods are fully in. */
    public boolean fuellingReady() {
        // With the rods fully in, the cooldown is ignored. Online refuelling at low power has to
        // wait out the cooldown.
        return shutDownForFuelling() && (fuellingCooldown <= 0 || rodsFullyIn());
    }

    /** Ticks until the fuel handler is free again. */
    public int fuellingCooldown() {
        return fuellingCooldown;
    }

    /** A move made with the rods not fully in keeps the fuel handler busy for a while. */
    private void fuellingDone() {
        // A move made with the rods fully in leaves the handler free.
        if (!rodsFullyIn()) fuellingCooldown = FUELLING_TICKS;
    }

    /** Places one element: loaded outright with the rods fully in, refuelled otherwise. */
    private void placeFuel(int zone, double quality, double burnup) {
        // Loading and refuelling the core are two different calls; which one is used depends on
        // whether the rods are fully in.
        if (rodsFullyIn()) {
            core.loadFuel(zone, lattice.height(), quality, burnup);
        } else {
            core.refuel(zone, lattice.height(),
                    quality, burnup);
        }
        fuellingDone();
    }
    // region pebble cycling

    /**
     * Fills an empty zone from the hopper, or moves one pebble: a spent one is swapped for a fresh
     * one from the hopper, anything else trades places with the next column in loading order.
     */
    private void circulatePebbles() {
        if (!type.pebbleBed || core == null || lattice == null || loadingOrder.length == 0) return;
        boolean shutDown = rodsFullyIn();
        if (pebbleCooldown > 0) {
            pebbleCooldown--;
            // with the rods fully in the cooldown does not hold the bed back
            if (!shutDown) return;
        }

        // a charge in the hopper goes into the first empty zone in loading order
        if (!pebbleFeed.isEmpty()) {
            for (int zone : loadingOrder) {
                // Filling an empty zone takes precedence over the round-robin move and sets the
                // cooldown.
                if (core.zoneFuelBlocks(zone) <= 0) {
                    FuelLoad fuel = pebbleFeed.poll();
                    placeFuel(zone, fuel.quality(), fuel.burnup());
                    pebbleCooldown = PEBBLE_TICKS;
                    setChanged();
                    return;
                }
            }
        }
        // This check is needed again because a shut-down bed can arrive here with the cooldown
        // still running.
        if (pebbleCooldown > 0) return;
        pebbleCooldown = PEBBLE_TICKS;

        // round-robin through the bed
        int order = loadingOrder.length;
        for (int step = 0; step < order; step++) {
            int zone = loadingOrder[pebbleCursor % order];
            // Taking the cursor modulo the current length keeps it in range after a rebuild
            // shrinks the loading order.
            pebbleCursor = (pebbleCursor % order + 1) % order;
            // Empty or damaged zones are skipped and cost no move. If every zone is skipped, the
            // cooldown was still spent.
            if (!core.isLoaded(zone) || core.zoneDamage(zone) > 0) continue;
            double quality = core.zoneFuelQuality(zone);
            double burnup = core.zoneBurnup(zone);

            pebblesCycled++;
            // A spent pebble is discharged only if a fresh one is waiting and the discharge queue
            // has room. Otherwise it keeps circulating like a live one.
            if (burnup >= 1 && !pebbleFeed.isEmpty() && pebbleSpent.size() < PEBBLE_DISCHARGE) {
                // used up: out of the reactor, into the discharge hopper
                pebbleSpent.add(new FuelLoad(quality, burnup));
                FuelLoad fresh = pebbleFeed.poll();
                core.refuel(zone, lattice.height(), fresh.quality(), fresh.burnup());
            } else {
                // still useful: swap with the next column in loading order
                int next = nextPebbleColumn();
                if (next >= 0 && next != zone) {
                    // Both zones are rewritten with refuel, swapping the two charges.
                    core.refuel(zone, lattice.height(), core.zoneFuelQuality(next), core.zoneBurnup(next));
                    core.refuel(next, lattice.height(), quality, burnup);
                }
            }
            setChanged();
            return;
        }
    }

    /** The next loaded, undamaged zone from the cursor in loading order, or -1. */
    public int nextPebbleColumn() {
        for (int step = 0; step < loadingOrder.length; step++) {
            int zone = loadingOrder[(pebbleCursor + step) % loadingOrder.length];
            if (core != null && core.isLoaded(zone) && core.zoneDamage(zone) <= 0) return zone;
        }
        return -1;
    }

    private ItemStack pebbleStack(int slot) {
        var element = type.fuelElement();
        ArrayDeque<FuelLoad> queue = slot == PEBBLE_FEED_SLOT ? pebbleFeed
                : slot == PEBBLE_SPENT_SLOT ? pebbleSpent : null;
        if (element == null || queue == null || queue.isEmpty()) return ItemStack.EMPTY;
        var head = queue.peek();
        var stack = element.create(head.quality(), head.burnup());
        // The feed slot reports the whole queue as one stack with the head's values. The spent
        // slot shows only its head.
        return slot == PEBBLE_FEED_SLOT ? stack.copyWithCount(queue.size()) : stack;
    }

    private ItemStack feedPebbles(ItemStack stack, boolean simulate) {
        var element = type.fuelElement();
        if (element == null || stack.isEmpty() || !stack.is(element)) return stack;
        // Only what fits in the 32-pebble hopper is taken. With 30 queued, a stack of 10 moves 2
        // and returns 8.
        int moved = Math.min(stack.getCount(), PEBBLE_HOPPER - pebbleFeed.size());
        if (moved <= 0) return stack;
        if (!simulate) {
            var fuel = new FuelLoad(
                    FuelElementItem.quality(stack), FuelElementItem.burnup(stack));
            // All pebbles from one stack share the quality and burnup read from that stack.
            for (int i = 0; i < moved; i++) pebbleFeed.add(fuel);
            setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY
                : stack.copyWithCount(stack.getCount() - moved);
    }

    private ItemStack takeSpentPebbles(boolean simulate) {
        var element = type.fuelElement();
        if (element == null || pebbleSpent.isEmpty()) return ItemStack.EMPTY;
        var fuel = simulate ? pebbleSpent.peek() : pebbleSpent.poll();
        if (!simulate) setChanged();
        return element.create(fuel.quality(), fuel.burnup());
    }

    /** Pebbles waiting in the hopper. */
    public int pebblesInHopper() { return pebbleFeed.size(); }

    /** Spent pebbles set aside, waiting to be taken out. */
    public int pebblesSetAside() { return pebbleSpent.size(); }

    /** How many pebble moves the bed has made. */
    public long pebblesCycled() { return pebblesCycled; }

    private final class FuelPort implements ItemHandler {
        /** The zone a slot maps to, or -1. */
        private int zone(int slot) {
            return core != null && slot >= 0 && slot < loadingOrder.length ? loadingOrder[slot] : -1;
        }

        /** The borax slot comes right after the fuel slots. */
        private boolean boraxSlot(int slot) {
            // The slots are laid out as fuel slots in loading order, then borax, then the blanket.
            // With 9 zones and boron: 0-8 fuel, 9 borax, 10 blanket.
            return core != null && type.maxBoron > 0
                    && slot == loadingOrder.length;
        }

        /** Whether the slot is the fast breeder's blanket slot, after the fuel and borax slots. */
        private boolean blanketSlot(int slot) {
            return core != null && fastBlanket() != null
                    && slot == loadingOrder.length + (type.maxBoron > 0 ? 1 : 0);
        }

        @Override
        public int slots() {
            if (core == null) return 0;
            if (type.pebbleBed) return 2;
            return loadingOrder.length + (type.maxBoron > 0 ? 1 : 0)
                    + (fastBlanket() != null ? 1 : 0);
        }

        @Override
        public ItemStack stack(int slot) {
            if (type.pebbleBed) return pebbleStack(slot);
            if (blanketSlot(slot)) {
                // irradiated assemblies ready to be taken, up to a stack
                int irradiated = fastBlanket().irradiatedReady();
                var bred = type.bredBlanket();
                return irradiated <= 0 || bred == null
                        ? ItemStack.EMPTY : new ItemStack(bred, Math.min(64, irradiated));
            }
            int zone = zone(slot);
            var element = type.fuelElement();
            if (zone < 0 || element == null || !core.isLoaded(zone)) return ItemStack.EMPTY;
            return element.create(core.zoneFuelQuality(zone), core.zoneBurnup(zone));
        }

        @Override
        public ItemStack insert(int slot, ItemStack stack, boolean simulate) {
            if (type.pebbleBed) {
                // A pebble bed only accepts pebbles into the feed slot.
                return slot == PEBBLE_FEED_SLOT && core != null ? feedPebbles(stack, simulate) : stack;
            }
            if (blanketSlot(slot)) {
                if (!isValid(slot, stack) || !fuellingReady()) return stack;
                int accepted = fastBlanket().addAssemblies(stack.getCount(), simulate);
                if (accepted > 0 && !simulate) setChanged();
                return accepted == stack.getCount() ? ItemStack.EMPTY
                        : stack.copyWithCount(stack.getCount() - accepted);
            }
            if (boraxSlot(slot)) {
                int accepted = isBorax(stack) ? Math.min(stack.getCount(), boraxRoom()) : 0;
                if (accepted <= 0) return stack;
                if (!simulate) {
                    boricAcid += accepted * BORON_PER_BORAX;
                    setChanged();
                }
                return accepted == stack.getCount() ? ItemStack.EMPTY
                        : stack.copyWithCount(stack.getCount() - accepted);
            }
            int zone = zone(slot);
            if (zone < 0 || stack.isEmpty() || !isValid(slot, stack)
                    || core.zoneFuelBlocks(zone) > 0 || !fuellingReady()) {
                return stack;
            }
            if (!simulate) {
                placeFuel(zone, FuelElementItem.quality(stack), FuelElementItem.burnup(stack));
                setChanged();
            }
            // A fuel slot always takes exactly one element per insert, whatever the stack size.
            return stack.getCount() == 1 ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - 1);
        }

        @Override
        public ItemStack extract(int slot, int amount, boolean simulate) {
            if (type.pebbleBed) {
                return slot == PEBBLE_SPENT_SLOT && amount > 0 && core != null
                        ? takeSpentPebbles(simulate) : ItemStack.EMPTY;
            }
            if (blanketSlot(slot)) {
                var bred = type.bredBlanket();
                if (amount <= 0 || bred == null || !fuellingReady()) return ItemStack.EMPTY;
                int taken = fastBlanket().takeIrradiated(Math.min(amount, 64), simulate);
                if (taken > 0 && !simulate) setChanged();
                return taken <= 0 ? ItemStack.EMPTY : new ItemStack(bred, taken);
            }
            int zone = zone(slot);
            // only fully burnt elements can be taken out
            if (amount <= 0 || zone < 0 || !core.isLoaded(zone)
                    || core.zoneBurnup(zone) < 1 || !fuellingReady()) {
                return ItemStack.EMPTY;
            }
            // The stack is read before unloading, since it comes from the zone's values.
            var extracted = stack(slot);
            if (!simulate) {
                core.unloadFuel(zone);
                fuellingDone();
                setChanged();
            }
            return extracted;
        }

        @Override
        public int slotLimit(int slot) {
            // a pebble bed's hopper takes a full load; the spent slot gives one at a time
            if (type.pebbleBed) return slot == PEBBLE_FEED_SLOT ? PEBBLE_HOPPER : 1;
            // fuel slots hold one element each; borax and blanket slots take stacks
            return boraxSlot(slot) || blanketSlot(slot) ? 64 : 1;
        }

        @Override
        public boolean isValid(int slot, ItemStack stack) {
            // only the feed slot accepts pebbles
            if (type.pebbleBed) {
                var element = type.fuelElement();
                return slot == PEBBLE_FEED_SLOT && element != null && stack.is(element);
            }
            if (blanketSlot(slot)) {
                var fertile = type.blanketSalt();
                return fertile != null && !stack.isEmpty() && stack.is(fertile);
            }
            if (boraxSlot(slot)) return isBorax(stack);
            var element = type.fuelElement();
            return element != null && stack.is(element);
        }
    }

    /** The fast breeder loop, or {@code null} for a reactor that is not breeding. */
    @Nullable private FastBreederSink fastBlanket() {
        return type.bredBlanket() != null && sink instanceof FastBreederSink fast ? fast : null;
    }

    /** Whether a stack is borax. */
    private static boolean isBorax(ItemStack stack) {
        return !stack.isEmpty() && stack.is(ModMaterials.gem(Material.BORAX));
    }

    /** How many more borax the tank would take before it is full. */
    private int boraxRoom() {
        // The remaining tank room is turned into whole borax items. At 31.2 acid, (32 - 31.2) /
        // 0.5 = 1.6, so 1 item fits. The 1e-9 nudge keeps an exact fit such as 31.5, which may
        // come out as 0.999999, counting as 1.
        return (int) Math.floor((BORIC_ACID_CAPACITY - boricAcid) / BORON_PER_BORAX + 1.0e-9);
    }

    /**
     * A player using an access port: borax goes into the boric acid tank, and otherwise the salt,
     * blanket, pebble or fuel element handling for this type is used. Fuel elements are loaded or
     * taken out only while the reactor is shut down and the fuel handler is free.
     */
    @Override
    public void useAccessPort(StructurePortBlockEntity port, Player player, InteractionHand hand) {
        if (core == null || lattice == null) return;
        var held = player.getItemInHand(hand);

        // borax is taken before anything else
        if (type.maxBoron > 0 && isBorax(held)) {
            int accepted = Math.min(held.getCount(), boraxRoom());
            // A full tank refuses the borax and leaves the held stack untouched.
            if (accepted <= 0) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.boron.tank_full"), true);
                return;
            }
            boricAcid += accepted * BORON_PER_BORAX;
            // Creative players keep their stack.
            if (!player.getAbilities().instabuild) held.shrink(accepted);
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.boron.added",
                    String.format(Locale.ROOT, "%.1f", boricAcid),
                    String.format(Locale.ROOT, "%.0f", BORIC_ACID_CAPACITY)), true);
            setChanged();
            return;
        }

        if (type.circulatingFuel && sink instanceof MoltenSaltSink salt) {
            useSaltPort(salt, player, hand, held);
            return;
        }

        // fertile material, or an empty hand with irradiated assemblies ready, goes to the blanket
        var blanket = fastBlanket();
        var fertile = type.blanketSalt();
        if (blanket != null && fertile != null
                && (held.is(fertile) || held.isEmpty() && blanket.irradiatedReady() > 0)) {
            useBlanketPort(blanket, player, hand, held);
            return;
        }

        var element = type.fuelElement();
        if (element == null) return;

        if (!held.isEmpty() && !held.is(element)) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.wrong_item", element.getDescription()), true);
            return;
        }
        if (type.pebbleBed) {
            usePebblePort(player, hand, held);
            return;
        }
        if (!shutDownForFuelling()) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.rods_out"), true);
            return;
        }
        if (!fuellingReady()) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.machine_busy",
                    String.format(Locale.ROOT, "%.0f", fuellingCooldown * 0.05)), true);
            return;
        }

        if (!held.isEmpty()) {
            // the first empty zone in loading order
            int zone = -1;
            for (int z : loadingOrder) {
                if (core.zoneFuelBlocks(z) <= 0) { zone = z; break; }
            }
            if (zone < 0) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.full"), true);
                return;
            }
            placeFuel(zone, FuelElementItem.quality(held), FuelElementItem.burnup(held));
            if (!player.getAbilities().instabuild) held.shrink(1);
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.loaded",
                    loadedElements(), core.zoneCount()), true);
        } else {
            // the most burnt element comes out first
            int zone = -1;
            for (int z : loadingOrder) {
                if (!core.isLoaded(z)) continue;
                // The element with the highest burnup comes out. On a tie, the first one in
                // loading order wins.
                if (zone < 0 || core.zoneBurnup(z) > core.zoneBurnup(zone)) zone = z;
            }
            if (zone < 0) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.none"), true);
                return;
            }
            // The item is created before unloadFuel, which clears the zone's values.
            player.setItemInHand(hand, element.create(core.zoneFuelQuality(zone), core.zoneBurnup(zone)));
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.removed",
                    String.format(Locale.ROOT, "%.0f%%", core.zoneBurnup(zone) * 100.0)), true);
            core.unloadFuel(zone);
            fuellingDone();
        }
        setChanged();
    }

    /**
     * A player at the fast breeder's blanket: fertile assemblies go in, an empty hand draws one
     * irradiated assembly. Refused unless the reactor is shut down for fuelling.
     */
    private void useBlanketPort(FastBreederSink blanket, Player player, InteractionHand hand, ItemStack held) {
        if (!shutDownForFuelling()) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.rods_out"), true);
            return;
        }
        var bred = type.bredBlanket();
        if (held.isEmpty()) {
            // nothing held: draw one irradiated assembly
            if (bred == null || blanket.takeIrradiated(1, false) <= 0) return;
            player.setItemInHand(hand, new ItemStack(bred));
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.blanket.drawn",
                    blanket.irradiatedReady()), true);
        } else {
            int accepted = blanket.addAssemblies(held.getCount(), false);
            if (accepted <= 0) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.blanket.full"), true);
                return;
            }
            if (!player.getAbilities().instabuild) held.shrink(accepted);
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.blanket.loaded",
                    blanket.assemblyPieces(),
                    blanket.assemblyPieces() + blanket.assemblyRoom()), true);
        }
        setChanged();
    }

    /**
     * A player at a molten salt reactor: thorium goes into a breeder's blanket, fuel salt into the
     * loop, and an empty hand takes out one piece of spare salt.
     */
    private void useSaltPort(MoltenSaltSink salt, Player player, InteractionHand hand, ItemStack held) {
        var fuelSalt = type.fuelSalt();
        if (fuelSalt == null) return;
        var fertile = type.blanketSalt();

        if (fertile != null && held.is(fertile) && salt instanceof BreederSaltSink breeder) {
            // A simulated add finds how much thorium fits, so the stack is shrunk by exactly what
            // is then added.
            int room = breeder.addThorium(held.getCount(), true);
            if (room <= 0) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.thorium.full"), true);
                return;
            }
            breeder.addThorium(room, false);
            if (!player.getAbilities().instabuild) held.shrink(room);
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.thorium.added",
                    Format.percent(breeder.blanket().thorium() / Math.max(1e-9, breeder.blanket().capacity()))), true);
            setChanged();
            return;
        }

        if (held.isEmpty()) {
            // A simulated take checks that a whole 500-unit piece is spare before anything is
            // removed.
            if (salt.takeSalt(MoltenSaltSink.SALT_PER_ITEM, true) < MoltenSaltSink.SALT_PER_ITEM) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.salt.none_spare"), true);
                return;
            }
            salt.takeSalt(MoltenSaltSink.SALT_PER_ITEM, false);
            player.setItemInHand(hand, fuelSalt.create(1.0, salt.burnup()));
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.salt.taken",
                    Format.millibuckets(salt.totalSalt()), Format.percent(salt.burnup())), true);
            setChanged();
            return;
        }

        if (!held.is(fuelSalt)) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.fuel.wrong_item", fuelSalt.getDescription()), true);
            return;
        }
        // as many pieces as the held stack has and the loop has room for, 500 units each
        int room = salt.addSalt(core, FuelElementItem.burnup(held), Integer.MAX_VALUE, true) / MoltenSaltSink.SALT_PER_ITEM;
        int pieces = Math.min(held.getCount(), room);
        if (pieces <= 0) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.salt.tank_full",
                    Format.millibuckets(salt.tankCapacity())), true);
            return;
        }
        salt.addSalt(core, FuelElementItem.burnup(held), pieces * MoltenSaltSink.SALT_PER_ITEM, false);
        if (!player.getAbilities().instabuild) held.shrink(pieces);
        player.displayClientMessage(Component.translatable("gui.criticality.reactor.salt.added",
                Format.millibuckets(salt.totalSalt()), Format.millibuckets(salt.tankCapacity()),
                Format.percent(salt.burnup())), true);
        setChanged();
    }

    /**
     * The item port of a molten salt reactor: slot 0 takes fuel salt and thorium, slot 1 gives
     * spare fuel salt.
     */
    private final ItemHandler saltPort = new ItemHandler() {
        @Override public int slots() { return core == null ? 0 : 2; }

        @Nullable private MoltenSaltSink salt() {
            return sink instanceof MoltenSaltSink salt ? salt : null;
        }

        @Override
        public ItemStack stack(int slot) {
            var salt = salt();
            var fuelSalt = type.fuelSalt();
            if (slot != 1 || salt == null || fuelSalt == null) return ItemStack.EMPTY;
            // Only whole 500-unit pieces of spare salt are offered, up to a stack.
            int pieces = salt.spareSalt() / MoltenSaltSink.SALT_PER_ITEM;
            return pieces <= 0 ? ItemStack.EMPTY
                    : fuelSalt.create(1.0, salt.burnup()).copyWithCount(Math.min(64, pieces));
        }

        @Override
        public ItemStack insert(int slot, ItemStack stack, boolean simulate) {
            var salt = salt();
            if (slot != 0 || salt == null || !isValid(slot, stack)) return stack;
            // thorium goes to a breeder's blanket
            var fertile = type.blanketSalt();
            if (fertile != null && stack.is(fertile)) {
                // Thorium is refused if the loop is not a breeder.
                if (!(salt instanceof BreederSaltSink breeder)) return stack;
                int taken = breeder.addThorium(stack.getCount(), simulate);
                if (taken > 0 && !simulate) setChanged();
                return taken == stack.getCount() ? ItemStack.EMPTY
                        : stack.copyWithCount(stack.getCount() - taken);
            }
            int pieces = Math.min(stack.getCount(),
                    salt.addSalt(core, FuelElementItem.burnup(stack), Integer.MAX_VALUE, true) / MoltenSaltSink.SALT_PER_ITEM);
            if (pieces <= 0) return stack;
            if (!simulate) {
                salt.addSalt(core, FuelElementItem.burnup(stack), pieces * MoltenSaltSink.SALT_PER_ITEM, false);
                setChanged();
            }
            return pieces == stack.getCount() ? ItemStack.EMPTY
                    : stack.copyWithCount(stack.getCount() - pieces);
        }

        @Override
        public ItemStack extract(int slot, int amount, boolean simulate) {
            var salt = salt();
            var fuelSalt = type.fuelSalt();
            if (slot != 1 || amount <= 0 || salt == null || fuelSalt == null) return ItemStack.EMPTY;
            int pieces = Math.min(amount, salt.spareSalt() / MoltenSaltSink.SALT_PER_ITEM);
            if (pieces <= 0) return ItemStack.EMPTY;
            var out = fuelSalt.create(1.0, salt.burnup()).copyWithCount(pieces);
            if (!simulate) {
                salt.takeSalt(pieces * MoltenSaltSink.SALT_PER_ITEM, false);
                setChanged();
            }
            return out;
        }

        @Override public int slotLimit(int slot) { return 64; }

        @Override
        public boolean isValid(int slot, ItemStack stack) {
            var fuelSalt = type.fuelSalt();
            var fertile = type.blanketSalt();
            return slot == 0 && fuelSalt != null && !stack.isEmpty()
                    && (stack.is(fuelSalt) || fertile != null && stack.is(fertile));
        }
    };

    /** A player at a pebble bed: held pebbles go into the hopper, an empty hand takes a spent one. */
    private void usePebblePort(Player player, InteractionHand hand, ItemStack held) {
        if (held.isEmpty()) {
            var spent = takeSpentPebbles(false);
            if (spent.isEmpty()) {
                player.displayClientMessage(Component.translatable("gui.criticality.reactor.pebbles.none_spent"), true);
                return;
            }
            player.setItemInHand(hand, spent);
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.pebbles.taken",
                    pebbleSpent.size()), true);
            return;
        }

        var left = feedPebbles(held, false);
        if (left.getCount() == held.getCount()) {
            player.displayClientMessage(Component.translatable("gui.criticality.reactor.pebbles.hopper_full", PEBBLE_HOPPER), true);
            return;
        }
        // Creative players keep their stack, but the hopper is still fed.
        if (!player.getAbilities().instabuild) player.setItemInHand(hand, left);
        player.displayClientMessage(Component.translatable("gui.criticality.reactor.pebbles.fed",
                pebbleFeed.size(), PEBBLE_HOPPER), true);
    }

    /** What {@link #prime} loaded: how much fuel, and which item. */
    public record Primed(int fuel, @Nullable Item item) {}

    /**
     * Fills the reactor with fresh fuel through its own ports - salt, pebbles or one element per
     * channel - along with any blanket material, and primes the loop.
     */
    public Primed prime() {
        if (core == null) return new Primed(0, null);
        int fuel = 0;
        Item item = null;

        if (type.circulatingFuel && sink instanceof MoltenSaltSink salt && type.fuelSalt() != null) {
            // enough salt to fill the loop, then thorium to fill the blanket
            item = type.fuelSalt();
            // This is a ceiling division into 500-unit pieces, so the loop is filled and not left
            // short. A loop capacity of 1200 asks for (1200 + 499) / 500 = 3 pieces.
            int wanted = (salt.loopCapacity() + MoltenSaltSink.SALT_PER_ITEM - 1) / MoltenSaltSink.SALT_PER_ITEM;
            var left = saltPort.insert(0, new ItemStack(item, wanted), false);
            // The count loaded is what the salt port actually took, which can be fewer than wanted
            // if the loop was partly full.
            fuel = wanted - left.getCount();
            var breederItem = type.blanketSalt();
            if (breederItem != null && salt instanceof BreederSaltSink breeder && breeder.thoriumRoom() > 0) {
                saltPort.insert(0, new ItemStack(breederItem, breeder.thoriumRoom()), false);
            }
        } else if (type.fuelElement() != null) {
            item = type.fuelElement();
            if (type.pebbleBed) {
                var left = fuelPort.insert(0, new ItemStack(item, PEBBLE_HOPPER), false);
                fuel = PEBBLE_HOPPER - left.getCount();
            } else {
                // one element per fuel slot
                for (int i = 0; i < loadingOrder.length; i++) {
                    // Slots that already hold fuel refuse the element, so fuel counts only what
                    // went in.
                    if (fuelPort.insert(i, new ItemStack(item), false).isEmpty()) fuel++;
                }
            }
            // and a full blanket for a fast breeder
            var breeder = fastBlanket();
            // The blanket is filled directly, bypassing the fuelling-ready check the blanket slot
            // applies.
            if (breeder != null) breeder.addAssemblies(breeder.assemblyRoom(), false);
        }
        sink.prime();
        setChanged();
        syncToClients();
        return new Primed(fuel, item);
    }

    /** Boric acid in the tank, for the screen. */
    public double boricAcid() { return boricAcid; }

    public int loadedElements() {
        if (core == null) return 0;
        int loaded = 0;
        for (int z = 0; z < core.zoneCount(); z++) {
            if (core.isLoaded(z)) loaded++;
        }
        return loaded;
    }

    // region capabilities

    @Override
    @Nullable
    public FluidHandler portFluids(StructurePortBlockEntity port, @Nullable Direction side) {
        // output ports expose the loop's outputs, input ports its inputs
        return port.isOutput() ? sink.fluidOutputs() : sink.fluidInputs();
    }

    @Override
    @Nullable
    public EnergyHandler portEnergy(StructurePortBlockEntity port, @Nullable Direction side) {
        return sink.energy();
    }

    @Override
    @Nullable
    public ItemHandler portItems(StructurePortBlockEntity port, @Nullable Direction side) {
        // a salt reactor uses the salt port; anything with fuel elements the fuel port
        if (type.circulatingFuel) return saltPort;
        return type.fuelElement() == null ? null : fuelPort;
    }

    @Override
    public List<Component> outputChannels() {
        return sink.outputChannels();
    }

    // endregion
    // region rendering and the screen

    @Nullable
    public ReactorCore core() {
        return core;
    }

    @Nullable
    public BlockPos clientCorner() {
        return clientCorner;
    }

    public int clientWidth() {
        return clientWidth;
    }

    public int clientHeight() {
        return clientHeight;
    }

    public String clientCells() {
        return clientCells;
    }

    public double clientPower() {
        return clientPower;
    }

    @Override
    public double clientHum() {
        return clientPumpSpeed;
    }

    public ReactorReadout readout() {
        return readout;
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new ReactorMenu(containerId, inventory, this);
    }

    @Override
    public void writeMenuData(FriendlyByteBuf buf) {
        captureReadout();
        readout.write(buf);
    }

    /** Captures the readout if formed; returns whether it did (so the inspector can fall back to Base). */
    private boolean captureReadout() {
        if (core == null || lattice == null || !isFormed()) {
            readout.running = false;
            return false;
        }
        readout.capture(core, lattice, autoControl, setpoint, inputs.tripsEnabled);
        readout.pulse = type.pulseBank >= 0;
        readout.pulseWorth = pulseWorth();
        readout.fuelElements = type.fuelElement() != null;
        readout.pebbleBed = type.pebbleBed;
        readout.pumps = sink.hasPumps();
        readout.pumpsOn = pumpsOn;
        readout.flowControl = type.flowControl;
        readout.flowTarget = flowTarget;
        readout.flowDemand = flowDemand;
        readout.boron = type.maxBoron > 0;
        readout.boronPpm = core.boronPpm();
        readout.boronTarget = boronTarget;
        readout.maxBoron = type.maxBoron;
        readout.boricAcid = boricAcid;
        readout.boricAcidCapacity = BORIC_ACID_CAPACITY;
        readout.temperatureControl = type.temperatureSetpoint > 0;
        readout.drums = type.design.drumBanks;
        readout.heatPipes = type.design.loop == LoopKind.HEAT_PIPE;
        readout.salt = sink instanceof MoltenSaltSink;
        readout.saltFilled = sink instanceof MoltenSaltSink salt && salt.fillWanted();
        var plant = new ArrayList<ReactorReadout.Reading>();
        graphiteReading(core, plant);
        pebbleReading(core, plant);
        sink.readings(plant);
        sealedFuelReading(core, plant);
        readout.plant = plant;
        return true;
    }

    // endregion
    // region multiblock inspection

    /** The inspector's view of a running core, drawn from the same readout the screen shows. */
    @Override
    protected void inspectFormed(Inspection out, StructureLayout structure, BlockPos looked) {
        if (!captureReadout()) {
            super.inspectFormed(out, structure, looked);
            return;
        }
        var r = readout;

        inspectState(out, r);

        // Below 0.1 % the power switches to scientific notation so tiny powers do not show as 0.0.
        out.text("power",
                String.format(Locale.ROOT, r.power * 100.0 >= 0.1 ? "%.1f %%" : "%.1e %%", r.power * 100.0)
                        + "  (" + Format.power(r.thermalPower) + ")",
                r.power > 1.05 ? Inspection.Tone.ALARM : Inspection.Tone.NORMAL);

        // pcm and dollars; 1 $ is prompt critical
        double dollars = r.beta > 0 ? r.reactivity / r.beta : 0;
        // Reactivity is shown in pcm and dollars: 0.002 is +200 pcm, which with beta 0.0065 is
        // +0.31 $. Anything below -0.5 is shown as dashes.
        out.text("reactivity", r.reactivity < -0.5 ? "---"
                        : String.format(Locale.ROOT, "%+.0f pcm  (%+.2f $)", r.reactivity * 100_000.0, dollars),
                dollars >= 1.0 ? Inspection.Tone.ALARM
                        : dollars > 0.0005 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);

        out.text("fuel_temperature",
                Format.celsius(r.averageFuelTemperature) + "  (max " + Format.celsius(r.maxFuelTemperature) + ")");
        out.text("coolant",
                Format.celsius(r.inletTemperature) + " > " + Format.celsius(r.outletTemperature));

        out.text("pressure", Format.pressure(r.pressure));
        out.text(r.heatPipes ? "heat_pipes" : "flow", Format.percent(r.flow));

        if (Math.abs(r.xenon) > 1.0e-5) {
            out.text("xenon", String.format(Locale.ROOT, "%+.0f pcm", r.xenon * 100_000.0), Inspection.Tone.DIM);
        }

        if (!r.tripsEnabled) out.note("reactor.trips_off", Inspection.Tone.ALARM);

        // at most four alarms
        int shown = 0;
        // At most four alarms are shown, in enum order.
        for (var alarm : Alarm.values()) {
            if (r.alarm(alarm) && shown < 4) {
                out.note("alarm", alarm.severity() == Alarm.Severity.EMERGENCY
                                ? Inspection.Tone.ALARM : Inspection.Tone.WARNING,
                        Inspection.key("alarm.criticality." + alarm.name().toLowerCase(Locale.ROOT)));
                shown++;
            }
        }

        inspectCell(out, r, looked);

        // the loop's own readings, with the same keys the screen uses
        if (!r.plant.isEmpty()) {
            out.heading("plant");
            for (var reading : r.plant) {
                var labelKey = "gui.criticality.reactor.plant." + reading.label();
                var valueKey = "gui.criticality.reactor.plant." + reading.value();
                var valueParams = reading.valueArgs();
                var tone = switch (reading.level()) {
                    case GOOD -> Inspection.Tone.GOOD;
                    case WARNING -> Inspection.Tone.WARNING;
                    case ALARM -> Inspection.Tone.ALARM;
                    default -> Inspection.Tone.NORMAL;
                };
                out.raw(labelKey, valueKey, valueParams, tone);
            }
        }
    }

    /** The one word that describes the core's state: tripped, prompt critical, supercritical, critical or subcritical. */
    private static void inspectState(Inspection out, ReactorReadout r) {
        if (r.tripCause >= 0) {
            // An out-of-range trip cause is clamped to the last alarm, so bad data cannot throw.
            var cause = Alarm.values()[Math.min(r.tripCause, Alarm.values().length - 1)];
            out.word("state", Inspection.full("gui.criticality.reactor.tripped"),
                    Inspection.Tone.ALARM, Inspection.key(
                            "alarm.criticality." + cause.name().toLowerCase(Locale.ROOT)));
        } else if (r.beta > 0 && r.reactivity >= r.beta) {
            out.word("state", Inspection.full("gui.criticality.reactor.state.prompt_critical"),
                    Inspection.Tone.ALARM);
        } else if (r.reactivity > 1.0e-4) {
            out.word("state", Inspection.full("gui.criticality.reactor.state.supercritical"),
                    Inspection.Tone.WARNING);
        } else if (r.reactivity >= -1.0e-4 && r.power > 1.0e-6) {
            out.word("state", Inspection.full("gui.criticality.reactor.state.critical"),
                    Inspection.Tone.GOOD);
        } else {
            out.word("state", Inspection.full("gui.criticality.reactor.state.subcritical"),
                    Inspection.Tone.DIM);
        }
    }

    /** What is at the cell being looked at, read off the readout's lattice string. */
    private void inspectCell(Inspection out, ReactorReadout r, BlockPos looked) {
        if (lattice == null) return;
        var here = looked.subtract(lattice.base());
        int x, y, h;
        switch (lattice.axis()) {
            // The position is mapped into lattice coordinates. For horizontal axes, y grows
            // downward, hence the negation.
            case Y -> { x = here.getX(); y = here.getZ(); h = here.getY(); }
            case Z -> { x = here.getX(); y = -here.getY(); h = here.getZ(); }
            default -> { x = here.getZ(); y = -here.getY(); h = here.getX(); }
        }
        if (x < 0 || y < 0 || h < 0 || x >= r.width || y >= r.depth || h >= lattice.height()) return;

        // the lattice string is row-major, x along the width
        int index = x + y * r.width;
        // Cells past the end of the string count as empty.
        char cell = index < r.lattice.length() ? r.lattice.charAt(index) : ColumnKind.EMPTY.symbol;

        if (cell >= '0' && cell <= '9') {
            int bank = cell - '0';
            out.heading(r.drum(bank) ? "drum" : "rod", String.valueOf(bank + 1));
            if (bank < r.insertion.length) {
                out.text(r.drum(bank) ? "turned" : "inserted",
                        Format.percent(r.insertion[bank]) + " > " + Format.percent(r.target[bank]));
            }
            return;
        }

        if (cell != ColumnKind.FUEL.symbol) return;

        // the zone index is the number of fuel cells before this one
        int zone = 0;
        // The zone index is found by counting fuel cells before this one, matching the order used
        // in fuelByColumn.
        for (int i = 0; i < index; i++) if (r.lattice.charAt(i) == ColumnKind.FUEL.symbol) zone++;
        if (zone >= r.zoneShape.length) return;

        out.heading("channel", String.valueOf(x + 1), String.valueOf(y + 1));

        // a negative burnup marks an empty channel
        if (r.fuelElements && zone < r.zoneBurnup.length && r.zoneBurnup[zone] < 0) {
            out.note("channel.empty", Inspection.Tone.WARNING);
            return;
        }

        out.text("share", Format.percent(r.zoneShape[zone]) + "  ("
                + Format.power(r.thermalPower * r.zoneShape[zone]) + ")");
        out.text("fuel_temperature", Format.celsius(r.zoneFuelTemperature[zone]));
        if (r.fuelElements && zone < r.zoneBurnup.length) {
            float burnup = r.zoneBurnup[zone];
            out.text("burnup", Format.percent(burnup), burnup >= 1 ? Inspection.Tone.WARNING : Inspection.Tone.NORMAL);
        }
    }

    /** The graphite's row in the plant list, for designs that store Wigner energy. */
    private void graphiteReading(ReactorCore core, List<ReactorReadout.Reading> plant) {
        var d = type.design;
        if (d.wignerRate <= 0) return;
        String heat = Format.celsius(core.maxModeratorTemperature());
        if (core.graphiteFire()) {
            plant.add(ReactorReadout.Reading.of("graphite", heat, ReactorReadout.Level.ALARM,
                    "graphite.fire", Format.percent(core.graphiteBurnt())));
            return;
        }
        double stored = core.wignerEnergy();
        boolean releasing = core.annealRate() > 0 && stored > 0.05;
        var level = releasing || stored > 0.5 ? ReactorReadout.Level.WARNING
                : core.maxModeratorTemperature() > d.graphiteIgnitionTemperature - 150.0
                        ? ReactorReadout.Level.ALARM : ReactorReadout.Level.NORMAL;
        String key = releasing ? "graphite.releasing" : "graphite.detail";
        plant.add(ReactorReadout.Reading.of("graphite", heat, level,
                key, Format.percent(stored), Format.celsius(d.annealTemperature),
                Format.percent(d.moderatorHeatShare)));
    }

    /** A pebble bed's row in the plant list: the hopper, the discharge, empty zones and moves made. */
    private void pebbleReading(ReactorCore core, List<ReactorReadout.Reading> plant) {
        if (!type.pebbleBed) return;
        int exhausted = 0; // zones with no fuel
        boolean spentInBed = false; // a fully burnt zone still in the bed
        for (int zone : loadingOrder) {
            if (core.zoneFuelBlocks(zone) <= 0) {
                exhausted++;
            } else if (core.isLoaded(zone) && core.zoneBurnup(zone) >= 1.0) {
                spentInBed = true;
            }
        }
        int discharged = pebbleSpent.size();
        // Alarm when spent pebbles are stuck in the bed and the discharge is full. Otherwise
        // normal when nothing is exhausted or spent, or when the hopper holds pebbles; else
        // warning.
        var level = spentInBed && discharged >= PEBBLE_DISCHARGE ? ReactorReadout.Level.ALARM
                : !spentInBed && exhausted <= 0 || !pebbleFeed.isEmpty() ? ReactorReadout.Level.NORMAL
                : ReactorReadout.Level.WARNING;
        plant.add(new ReactorReadout.Reading("pebbles", "pebbles.hopper",
                new String[] { String.valueOf(pebbleFeed.size()) }, level, "pebbles.detail",
                new String[] { String.valueOf(pebbleFeed.size()), String.valueOf(PEBBLE_HOPPER),
                        String.valueOf(discharged), String.valueOf(PEBBLE_DISCHARGE),
                        String.valueOf(exhausted), String.valueOf(pebblesCycled),
                        Format.power(core.passiveHeat()) }));
    }

    /** A sealed-fuel core's row in the plant list: the life left, in share and hours, and used-up channels. */
    private void sealedFuelReading(ReactorCore core, List<ReactorReadout.Reading> plant) {
        if (!type.sealedFuel) return;
        double used = 0;
        int spent = 0;
        for (int zone = 0; zone < core.zoneCount(); zone++) {
            // Each zone's burnup counts at most 1, so over-burnt zones cannot push the remaining
            // life below zero before the clamp.
            used += Math.min(1.0, core.zoneBurnup(zone));
            if (usedUp(core, zone)) spent++;
        }
        double remaining = core.zoneCount() > 0
                ? MathUtil.clamp(1.0 - used / core.zoneCount(), 0.0, 1.0) : 0.0;
        // Lifetime in seconds is scaled by the remaining share. 50 % of 72000 gives 10 hours.
        double hours = remaining * type.design.fuelLifetime / 3600.0;
        var level = spent > 0 ? ReactorReadout.Level.ALARM
                : remaining < 0.1 ? ReactorReadout.Level.WARNING : ReactorReadout.Level.NORMAL;
        plant.add(ReactorReadout.Reading.of("core_life", Format.percent(remaining), level,
                "core_life.detail", String.format(Locale.ROOT, "%.0f", hours), String.valueOf(spent),
                String.valueOf(core.zoneCount())));
    }

    @Override
    public void readMenuData(FriendlyByteBuf buf) {
        readout.read(buf);
    }

    // endregion
    // region sync

    @Override
    protected void writeControllerSync(CompoundTag tag, DataContext access) {
        if (core == null || lattice == null) return;
        tag.putLong("Corner", lattice.base().asLong());
        tag.putInt("Width", lattice.geometry().width());
        tag.putInt("Height", lattice.height());
        // the cell layout, without the signature's prefix
        tag.putString("Cells", lattice.signature()
                .substring(lattice.signature().indexOf(':') + 1));
        tag.putDouble("Power", core.fissionPower());
        tag.putFloat("PumpSpeed", (float) sink.hum(core));
        tag.putBoolean("Horn", hornTicks > 0);
        tag.putBoolean("Rods", rodsMoving);
    }

    @Override
    protected void readControllerSync(CompoundTag tag, DataContext access) {
        clientCorner = tag.contains("Corner") ? BlockPos.of(tag.getLong("Corner")) : null;
        clientWidth = tag.getInt("Width");
        clientHeight = tag.getInt("Height");
        clientCells = tag.getString("Cells");
        clientPower = tag.getDouble("Power");
        clientPumpSpeed = tag.getFloat("PumpSpeed");
        clientHorn = tag.getBoolean("Horn");
        clientRodsMoving = tag.getBoolean("Rods");
    }

    @Override
    protected void writeController(CompoundTag tag, DataContext access) {
        if (core != null && lattice != null) {
            tag.put("Core", saveCore(core));
            tag.putString("Lattice", lattice.signature());
            tag.putLong("LatticeCorner", lattice.base().asLong());
        } else if (savedCore != null) {
            tag.put("Core", savedCore.copy());
            tag.putString("Lattice", savedLattice);
            tag.putLong("LatticeCorner", savedBase);
        }
        tag.putBoolean("Auto", autoControl);
        tag.putDouble("Setpoint", setpoint);
        tag.putBoolean("Trips", inputs.tripsEnabled);
        tag.putBoolean("Pumps", pumpsOn);
        tag.putDouble("FlowTarget", flowTarget);
        tag.putDouble("BoronTarget", boronTarget);
        tag.putDouble("BoricAcid", boricAcid);
        var ns = new NbtState(tag);
        ns.putDoubles("BankTargets", bankTargets);
        var sinkTag = new CompoundTag();
        sink.save(sinkTag);
        tag.put("Sink", sinkTag);
        meltdown.save(tag);
        tag.putDouble("CoriumCarry", coriumCarry);
        if (type.pebbleBed) {
            savePebbles(tag, "PebbleFeed", pebbleFeed);
            savePebbles(tag, "PebbleSpent", pebbleSpent);
            tag.putInt("PebbleCooldown", pebbleCooldown);
            tag.putInt("PebbleCursor", pebbleCursor);
            tag.putLong("PebblesCycled", pebblesCycled);
        }
    }

    private static void savePebbles(CompoundTag tag, String name, ArrayDeque<FuelLoad> pebbles) {
        // stored as two parallel arrays
        double[] burnup = new double[pebbles.size()];
        double[] quality = new double[pebbles.size()];
        int i = 0;
        for (var pebble : pebbles) {
            quality[i] = pebble.quality();
            burnup[i++] = pebble.burnup();
        }
        var ns = new NbtState(tag);
        ns.putDoubles(name + "Quality", quality);
        ns.putDoubles(name + "Burnup", burnup);
    }

    private static void loadPebbles(CompoundTag tag, String name, ArrayDeque<FuelLoad> pebbles) {
        pebbles.clear();
        var ns = new NbtState(tag);
        double[] quality = ns.getDoubles(name + "Quality");
        double[] burnup = ns.getDoubles(name + "Burnup");
        if (quality == null || burnup == null) return;
        // A shorter array limits how many pebbles are loaded, so arrays of different lengths never
        // read past either end.
        for (int i = 0; i < Math.min(quality.length, burnup.length); i++) {
            pebbles.add(new FuelLoad(quality[i], burnup[i]));
        }
    }

    @Override
    protected void readController(CompoundTag tag, DataContext access) {
        savedCore = tag.contains("Core") ? tag.getCompound("Core") : null;
        savedLattice = tag.getString("Lattice");
        savedBase = tag.getLong("LatticeCorner");
        autoControl = tag.getBoolean("Auto");
        setpoint = tag.contains("Setpoint") ? tag.getDouble("Setpoint")
                // without a saved setpoint, the type's temperature setpoint or the default power
                : type.temperatureSetpoint > 0 ? type.temperatureSetpoint : 0.01;
        // A missing key defaults to trips and pumps on.
        inputs.tripsEnabled = !tag.contains("Trips") || tag.getBoolean("Trips");
        pumpsOn = !tag.contains("Pumps") || tag.getBoolean("Pumps");
        flowTarget = tag.contains("FlowTarget")
                ? MathUtil.clamp(tag.getDouble("FlowTarget"), MIN_FLOW, 1.0) : 1.0;
        // The demand starts at the target so a load does not ramp the pumps from the default.
        flowDemand = flowTarget;
        boronTarget = tag.getDouble("BoronTarget");
        boricAcid = tag.getDouble("BoricAcid");
        new NbtState(tag).readInto("BankTargets", bankTargets);
        sink.load(tag.getCompound("Sink"));
        meltdown.load(tag);
        coriumCarry = tag.getDouble("CoriumCarry");
        // Both pebble queues are always cleared and loaded, so non-pebble types end up with them
        // empty.
        loadPebbles(tag, "PebbleFeed", pebbleFeed);
        loadPebbles(tag, "PebbleSpent", pebbleSpent);
        pebbleCooldown = tag.getInt("PebbleCooldown");
        pebbleCursor = tag.getInt("PebbleCursor");
        pebblesCycled = tag.getLong("PebblesCycled");
    }

    // endregion
}
