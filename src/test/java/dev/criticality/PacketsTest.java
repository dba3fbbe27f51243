/*
 * Round-trips one sample packet for each payload the mod registers, then checks that the decoded
 * packet has the same fields it was sent with. The test posts a registration event whose registrar
 * is a Recorder, so the mod's own registration code fills the Recorder's map with each payload's
 * type and codec. The map's ids must match the sample ids exactly. Each sample is then encoded,
 * decoded and compared as text built by fields(), because arrays inside packets compare by
 * identity, not content.
 */
package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.criticality.inspect.InspectRequestPacket;
import dev.criticality.inspect.Inspection;
import dev.criticality.inspect.InspectionPacket;
import dev.criticality.network.MachineCommandPacket;
import dev.criticality.network.MenuDataPacket;
import dev.criticality.network.Packet;
import dev.criticality.platform.Network;
import dev.criticality.reactor.DetonationPacket;
import dev.criticality.reactor.ReactorCommandPacket;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Every payload the mod registers (ModPackets) goes over the wire and arrives with the fields it was sent with. */
class PacketsTest {

    /** What the mod registered for one payload id. */
    private record Registered(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec) {
    }

    /** A registrar that keeps what the mod registers with it. */
    private static final class Recorder extends PayloadRegistrar {
        /**
         * Keyed by the id's path alone. A second registration under the same path replaces the
         * first, so the key check in the test would then see fewer ids.
         */
        final Map<String, Registered> payloads = new TreeMap<>();

        Recorder(String version) {
            super(version);
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Only the type and codec are kept. The handler is dropped, so nothing registered here
            // is ever dispatched.
            payloads.put(type.id().getPath(), new Registered(type, codec));
            return this;
        }

        @Override
        public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
                StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
            // Server-bound payloads go into the same map as client-bound ones, so one loop in the
            // test covers both directions.
            return playToClient(type, codec, handler);
        }
    }

    /** A packet's fields as text, arrays and inspection lines included. */
    private static String fields(Object value) {
        // Records are expanded component by component through their accessors, recursively, so
        // nested records, arrays and inspections are rendered down to their leaves.
        if (value instanceof Record record) {
            return Stream.of(record.getClass().getRecordComponents()).map(c -> {
                try {
                    return c.getName() + "=" + fields(c.getAccessor().invoke(record));
                } catch (ReflectiveOperationException e) {
                    // Rethrown unchecked because the mapping lambda cannot throw a checked
                    // exception.
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining(", ", record.getClass().getSimpleName() + "[", "]"));
        }
        // An Inspection is compared by its lines, turned into an array so the array branch renders
        // each line.
        if (value instanceof Inspection inspection) return fields(inspection.lines().toArray());
        if (value instanceof Object[] array) return Arrays.stream(array).map(PacketsTest::fields).toList().toString();
        // byte[] is not an Object[], so it needs its own branch to print contents rather than an
        // identity string.
        if (value instanceof byte[] bytes) return Arrays.toString(bytes);
        // Any other value, such as a BlockPos or a double, falls back to its string form; null
        // gives "null".
        return String.valueOf(value);
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyRegisteredPacketArrivesWhole() {
        Launcher.boot(false);
        Recorder recorder = new Recorder("1");
        // The host's registration event, posted on the mod bus again; the recorder keeps each codec.
        Launcher.container().getEventBus().post(new RegisterPayloadHandlersEvent() {
            @Override
            public PayloadRegistrar registrar(String version) {
                // Whatever version the mod asks for, it gets the same recorder.
                return recorder;
            }
        });
        // Negative and large coordinates, so the sign and width of the position encoding are
        // exercised.
        BlockPos pos = new BlockPos(-1234, -60, 98765);
        Inspection inspection = new Inspection().heading("reactor").text("power", "12.5 MW", Inspection.Tone.GOOD)
                .word("status", "running", Inspection.Tone.NORMAL, "3", "@block.criticality.corium")
                .note("cable.saturated", Inspection.Tone.WARNING);
        // Samples include the byte extremes 127 and -128, negative ints and very small and very
        // large doubles, all of which must survive the codecs unchanged.
        Map<String, Packet> sent = Map.of(
                "menu_data", new MenuDataPacket(pos, new byte[] {1, -2, 127, 0, -128}),
                "detonation", new DetonationPacket(10.25, -3.5e-9, 1e12, 4),
                "reactor_command", new ReactorCommandPacket(pos, 7, -1, 0.125),
                "inspect", new InspectRequestPacket(pos),
                "inspection", new InspectionPacket(pos, inspection),
                "machine_command", new MachineCommandPacket(pos, 3, -40_000));
        // A registered payload with no sample, or a sample with no registration, fails here before
        // any round trip.
        assertEquals(new TreeMap<>(sent).keySet(), recorder.payloads.keySet());

        for (Map.Entry<String, Registered> entry : recorder.payloads.entrySet()) {
            // The cast assumes every registered codec reads and writes Network.Payload, the
            // wrapper pairing a type with a packet.
            var codec = (StreamCodec<FriendlyByteBuf, Network.Payload>) entry.getValue().codec();
            var type = (CustomPacketPayload.Type<Network.Payload>) entry.getValue().type();
            Packet packet = sent.get(entry.getKey());
            FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(wire, new Network.Payload(type, packet));
            Network.Payload arrived = codec.decode(wire);
            // The decoder must consume exactly what the encoder wrote; leftover bytes mean a field
            // was written but never read.
            assertEquals(0, wire.readableBytes(), entry.getKey() + " left bytes unread");
            assertEquals(type, arrived.type());
            // Compared as text from fields(), so byte arrays and inspection lines match by
            // content.
            assertEquals(fields(packet), fields(arrived.packet()));
        }
    }
}
