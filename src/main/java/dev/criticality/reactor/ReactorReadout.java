/*
 * Holds what a reactor controller's screen shows and carries it across the network. On the sending
 * side, capture fills the core and lattice fields, write serialises everything to a
 * FriendlyByteBuf, and read restores it on the receiving side. write and read must keep the same
 * field order, and each optional block (running, flowControl, boron) is preceded by the flag that
 * decides whether it follows. capture leaves the remaining public fields (pulse, pulseWorth,
 * fuelElements, pebbleBed, pumps, pumpsOn, the flow, boron, drums, heat-pipe and salt fields, and
 * plant) as they were assigned. Alarms and drums are packed as int bit masks, which alarm and drum
 * query.
 */
package dev.criticality.reactor;

import dev.criticality.core.reactor.Alarm;
import dev.criticality.core.reactor.ReactorCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * What a reactor controller's screen reads: a core snapshot, the setpoint, and the flags that decide which
 * controls the screen draws.
 */
public final class ReactorReadout {
    /** The colour a reading is shown in. */
    public enum Level { NORMAL, GOOD, WARNING, ALARM }

    /** One row of the plant panel: a label, a value with its arguments, a level and a detail line with its arguments. */
    public record Reading(String label, String value, String[] valueArgs, Level level, String detail, String[] detailArgs) {
        /** A computed figure, passed as the argument of the generic {@code "value"} key. */
        public static Reading of(String label, String text, Level level, String detail, String... detailArgs) {
            // The computed text becomes the only argument of the shared "value" key; for example,
            // text "42" yields value "value" and valueArgs {"42"}.
            return new Reading(label, "value", new String[] { text }, level, detail, detailArgs);
        }

        /** A bare state word, which is a translation key. */
        public static Reading word(String label, String value, Level level, String detail, String... detailArgs) {
            // The value itself is the key, with an empty argument array, so writeStrings sends a
            // count of 0 for it.
            return new Reading(label, value, new String[0], level, detail, detailArgs);
        }
    }

    /**
     * When false, write sends only this flag, and read returns before touching any other field, so
     * those fields keep their previous values.
     */
    public boolean running;
    public int width;
    public int depth;
    public int height;
    /**
     * The lattice signature with everything up to and including its first colon removed.
     */
    public String lattice = "";

    public double power;
    public double thermalPower;
    public double nominalHeat;
    public double reactivity;
    public double beta;
    public double startupRate;
    public double pressure;
    public double averageFuelTemperature;
    public double maxFuelTemperature;
    public double outletTemperature;
    public double inletTemperature;
    public double flow;
    public double xenon;
    /**
     * Bit N is set when the alarm with ordinal N is active.
     */
    public int alarms;
    /**
     * The ordinal of the trip cause, or -1 when there is none; it travels as tripCause + 1 so that
     * the varint is never negative.
     */
    public int tripCause = -1;

    /**
     * Parallel per-bank arrays, so insertion and target always have the same length.
     */
    public float[] insertion = new float[0];
    public float[] target = new float[0];
    /**
     * Parallel per-zone arrays; write uses zoneShape's length as the count for all three arrays,
     * including zoneBurnup.
     */
    public float[] zoneShape = new float[0];
    public float[] zoneFuelTemperature = new float[0];

    public boolean auto;
    public double setpoint;
    public boolean tripsEnabled = true;
    public boolean pulse;
    public double pulseWorth;
    /** The core's peak fission power. */
    public double pulsePeak;
    public boolean fuelElements;
    public boolean pebbleBed;
    /** Each zone's burnup, or -1 for an unloaded zone. */
    public float[] zoneBurnup = new float[0];
    public boolean pumps;
    public boolean pumpsOn;

    /** The balance-of-plant panel's rows. */
    public List<Reading> plant = new ArrayList<>();

    public boolean flowControl;
    /**
     * Sent only while flowControl is set; otherwise the receiver keeps its own value, which starts
     * at 1.0.
     */
    public double flowTarget = 1.0;
    public double flowDemand = 1.0;
    public boolean boron;
    public double boronPpm;
    public double boronTarget;
    public double maxBoron;
    public double boricAcid;
    public double boricAcidCapacity;
    public boolean temperatureControl;
    /** Bit mask: bit N set means bank N is a drum. */
    public int drums;
    public boolean heatPipes;
    public boolean salt;
    public boolean saltFilled;

    /** Copies the snapshot out of a core. */
    public void capture(ReactorCore core, ReactorLattice lattice, boolean auto, double setpoint, boolean tripsEnabled) {
        running = true;
        width = lattice.geometry().width();
        depth = lattice.geometry().depth();
        height = lattice.height();
        // If the signature has no colon, indexOf returns -1, the substring starts at 0, and the
        // whole signature is kept.
        this.lattice = lattice.signature().substring(lattice.signature().indexOf(':') + 1);

        this.power = core.fissionPower();
        this.thermalPower = core.thermalPower();
        this.nominalHeat = core.nominalHeat();
        this.reactivity = core.reactivity();
        this.beta = core.betaEffective();
        this.startupRate = core.startupRate();
        this.pressure = core.pressure();
        this.averageFuelTemperature = core.averageFuelTemperature();
        this.maxFuelTemperature = core.maxFuelTemperature();
        this.outletTemperature = core.outletTemperature();
        this.inletTemperature = core.inletTemperature();
        this.flow = core.flowFraction();
        this.xenon = core.xenonReactivity();

        int bits = 0;
        for (Alarm alarm : core.alarms()) {
            // For example, active alarms with ordinals 0 and 3 give bits 0b1001, which is 9.
            bits |= 1 << alarm.ordinal();
        }
        this.alarms = bits;
        this.tripCause = core.tripCause() == null ? -1 : core.tripCause().ordinal();

        int banks = core.bankCount();
        // The arrays are reallocated only when the bank count changes and are otherwise
        // overwritten in place; because insertion and target are always resized together, checking
        // insertion alone covers both.
        if (insertion.length != banks) {
            insertion = new float[banks];
            target = new float[banks];
        }
        for (int bank = 0; bank < banks; bank++) {
            insertion[bank] = (float) core.bank(bank).insertion();
            target[bank] = (float) core.bank(bank).target();
        }
        int zones = core.zoneCount();
        if (zoneShape.length != zones) {
            zoneShape = new float[zones];
            zoneFuelTemperature = new float[zones];
        }
        // zoneBurnup is checked on its own, so it is resized even if its length has drifted from
        // the other two zone arrays.
        if (zoneBurnup.length != zones) {
            zoneBurnup = new float[zones];
        }
        for (int zone = 0; zone < zones; zone++) {
            zoneShape[zone] = (float) core.zoneShape(zone);
            zoneFuelTemperature[zone] = (float) core.zoneFuelTemperature(zone);
            // Unloaded zones get -1 so the screen can tell them apart from a burnup of zero.
            zoneBurnup[zone] = core.isLoaded(zone) ? (float) core.zoneBurnup(zone) : -1.0F;
        }

        this.auto = auto;
        this.setpoint = setpoint;
        this.tripsEnabled = tripsEnabled;
        this.pulsePeak = core.peakFissionPower();
    }

    public boolean alarm(Alarm alarm) {
        // Tests the bit that capture set for this alarm's ordinal.
        return (alarms & (1 << alarm.ordinal())) != 0;
    }

    public boolean drum(int bank) {
        // The range check keeps the shift within bits 0 to 30. For example, drums = 5 (0b101)
        // marks banks 0 and 2 as drums, and bank -1 returns false.
        return bank >= 0 && bank < 31 && (drums & (1 << bank)) != 0;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(running);
        if (!running) {
            return;
        }
        buffer.writeVarInt(width);
        buffer.writeVarInt(depth);
        buffer.writeVarInt(height);
        buffer.writeUtf(lattice);
        // Fourteen doubles in a fixed order, with setpoint last; read consumes them in exactly
        // this order.
        for (double value : new double[] { power, thermalPower, nominalHeat, reactivity, beta, startupRate, pressure,
            averageFuelTemperature, maxFuelTemperature, outletTemperature, inletTemperature, flow, xenon, setpoint }) {
            buffer.writeDouble(value);
        }
        buffer.writeInt(alarms);
        buffer.writeVarInt(tripCause + 1);
        buffer.writeVarInt(insertion.length);
        for (int bank = 0; bank < insertion.length; bank++) {
            buffer.writeFloat(insertion[bank]);
            buffer.writeFloat(target[bank]);
        }
        // The zone count comes from zoneShape alone, so zoneFuelTemperature and zoneBurnup must be
        // at least as long.
        buffer.writeVarInt(zoneShape.length);
        for (int zone = 0; zone < zoneShape.length; zone++) {
            buffer.writeFloat(zoneShape[zone]);
            buffer.writeFloat(zoneFuelTemperature[zone]);
            buffer.writeFloat(zoneBurnup[zone]);
        }
        buffer.writeBoolean(auto);
        buffer.writeBoolean(tripsEnabled);
        buffer.writeBoolean(pulse);
        buffer.writeDouble(pulseWorth);
        buffer.writeDouble(pulsePeak);
        buffer.writeBoolean(fuelElements);
        buffer.writeBoolean(pebbleBed);
        buffer.writeBoolean(pumps);
        buffer.writeBoolean(pumpsOn);
        buffer.writeBoolean(flowControl);
        // The two flow doubles follow only when the flag is true, and read applies the same
        // condition.
        if (flowControl) {
            buffer.writeDouble(flowTarget);
            buffer.writeDouble(flowDemand);
        }
        buffer.writeBoolean(boron);
        if (boron) {
            for (double value : new double[] { boronPpm, boronTarget, maxBoron, boricAcid, boricAcidCapacity }) {
                buffer.writeDouble(value);
            }
        }
        buffer.writeBoolean(temperatureControl);
        // Sent as a varint, so a small mask costs few bytes.
        buffer.writeVarInt(drums);
        buffer.writeBoolean(heatPipes);
        buffer.writeBoolean(salt);
        buffer.writeBoolean(saltFilled);
        buffer.writeVarInt(plant.size());
        for (Reading reading : plant) {
            buffer.writeUtf(reading.label());
            buffer.writeUtf(reading.value());
            writeStrings(buffer, reading.valueArgs());
            // Sends the enum by ordinal, so the sender and the receiver must agree on Level's
            // constant order.
            buffer.writeEnum(reading.level());
            buffer.writeUtf(reading.detail());
            writeStrings(buffer, reading.detailArgs());
        }
    }

    private static void writeStrings(FriendlyByteBuf buffer, String[] args) {
        // Each array is prefixed with its length so that readStrings knows how many strings
        // follow.
        buffer.writeVarInt(args.length);
        for (String arg : args) {
            buffer.writeUtf(arg);
        }
    }

    private static String[] readStrings(FriendlyByteBuf buffer) {
        // The array is sized from the count that writeStrings wrote.
        String[] args = new String[buffer.readVarInt()];
        for (int i = 0; i < args.length; i++) {
            args[i] = buffer.readUtf();
        }
        return args;
    }

    public void read(FriendlyByteBuf buffer) {
        running = buffer.readBoolean();
        if (!running) {
            return;
        }
        width = buffer.readVarInt();
        depth = buffer.readVarInt();
        height = buffer.readVarInt();
        lattice = buffer.readUtf();
        power = buffer.readDouble();
        thermalPower = buffer.readDouble();
        nominalHeat = buffer.readDouble();
        reactivity = buffer.readDouble();
        beta = buffer.readDouble();
        startupRate = buffer.readDouble();
        pressure = buffer.readDouble();
        averageFuelTemperature = buffer.readDouble();
        maxFuelTemperature = buffer.readDouble();
        outletTemperature = buffer.readDouble();
        inletTemperature = buffer.readDouble();
        flow = buffer.readDouble();
        xenon = buffer.readDouble();
        setpoint = buffer.readDouble();
        alarms = buffer.readInt();
        // Undoes the +1 applied in write, so a sent 0 becomes -1 (no trip cause).
        tripCause = buffer.readVarInt() - 1;
        int banks = buffer.readVarInt();
        // The arrays are always freshly allocated to the received counts, unlike capture, which
        // reuses arrays of matching length.
        insertion = new float[banks];
        target = new float[banks];
        for (int bank = 0; bank < banks; bank++) {
            insertion[bank] = buffer.readFloat();
            target[bank] = buffer.readFloat();
        }
        int zones = buffer.readVarInt();
        zoneShape = new float[zones];
        zoneFuelTemperature = new float[zones];
        zoneBurnup = new float[zones];
        for (int zone = 0; zone < zones; zone++) {
            zoneShape[zone] = buffer.readFloat();
            zoneFuelTemperature[zone] = buffer.readFloat();
            zoneBurnup[zone] = buffer.readFloat();
        }
        auto = buffer.readBoolean();
        tripsEnabled = buffer.readBoolean();
        pulse = buffer.readBoolean();
        pulseWorth = buffer.readDouble();
        pulsePeak = buffer.readDouble();
        fuelElements = buffer.readBoolean();
        pebbleBed = buffer.readBoolean();
        pumps = buffer.readBoolean();
        pumpsOn = buffer.readBoolean();
        flowControl = buffer.readBoolean();
        // When the flag is false, flowTarget and flowDemand keep their previous values rather than
        // being reset.
        if (flowControl) {
            flowTarget = buffer.readDouble();
            flowDemand = buffer.readDouble();
        }
        boron = buffer.readBoolean();
        if (boron) {
            boronPpm = buffer.readDouble();
            boronTarget = buffer.readDouble();
            maxBoron = buffer.readDouble();
            boricAcid = buffer.readDouble();
            boricAcidCapacity = buffer.readDouble();
        }
        temperatureControl = buffer.readBoolean();
        drums = buffer.readVarInt();
        heatPipes = buffer.readBoolean();
        salt = buffer.readBoolean();
        saltFilled = buffer.readBoolean();
        int rows = buffer.readVarInt();
        List<Reading> received = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            // Java evaluates constructor arguments from left to right, so the buffer is read in
            // label, value, valueArgs, level, detail, detailArgs order, which matches write.
            received.add(new Reading(buffer.readUtf(), buffer.readUtf(), readStrings(buffer),
                buffer.readEnum(Level.class), buffer.readUtf(), readStrings(buffer)));
        }
        // The rows are built in a new list and then swapped in, so plant is never seen
        // half-filled.
        plant = received;
    }
}
