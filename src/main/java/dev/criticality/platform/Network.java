package dev.criticality.platform;

import dev.criticality.Criticality;
import dev.criticality.network.ClientboundPacket;
import dev.criticality.network.Packet;
import dev.criticality.network.ServerboundPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The platform's {@link Packet} network. Content declares
 * {@link ClientboundPacket} and {@link ServerboundPacket} types with a decoder;
 * this registers them (version "1") on {@code RegisterPayloadHandlersEvent} and
 * sends them via {@link PacketDistributor}. The wire format is core's internal
 * detail: content never touches a payload type.
 */
public final class Network {
    private static final String PROTOCOL = "1";

    private Network() {}

    /**
     * The decoder is kept per entry so each payload type decodes into its own packet class;
     * clientbound picks which direction it is registered for.
     */
    private record Entry<T extends Packet>(CustomPacketPayload.Type<Payload> type,
                                           Function<FriendlyByteBuf, T> decoder,
                                           boolean clientbound) {}

    private static final List<Entry<?>> ENTRIES = new ArrayList<>();
    /**
     * Keyed by the exact runtime class, so a subclass of a registered packet finds no entry and
     * wrap rejects it.
     */
    private static final Map<Class<?>, CustomPacketPayload.Type<Payload>> TYPES = new HashMap<>();

    /** Registers a clientbound packet id and its decoder. */
    public static <T extends ClientboundPacket> void registerClientbound(String name,
                                                                         Class<T> clazz,
                                                                         Function<FriendlyByteBuf, T> decoder) {
        add(name, clazz, decoder, true);
    }

    /** Registers a serverbound packet id and its decoder. */
    public static <T extends ServerboundPacket> void registerServerbound(String name,
                                                                         Class<T> clazz,
                                                                         Function<FriendlyByteBuf, T> decoder) {
        add(name, clazz, decoder, false);
    }

    private static <T extends Packet> void add(String name, Class<T> clazz,
                                               Function<FriendlyByteBuf, T> decoder, boolean clientbound) {
        // The name becomes the payload id; registering the same name twice makes two entries with
        // one id, and a second add for a class overwrites its TYPES mapping.
        CustomPacketPayload.Type<Payload> type = new CustomPacketPayload.Type<>(Criticality.id(name));
        TYPES.put(clazz, type);
        // Entries are only read in onRegisterPayloads, so packets must be added before that event
        // fires or they are never registered.
        ENTRIES.add(new Entry<>(type, decoder, clientbound));
    }

    public record Payload(CustomPacketPayload.Type<Payload> type, Packet packet)
            implements CustomPacketPayload {}

    @SuppressWarnings("unchecked")
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Both sides register under PROTOCOL; changing it changes the version both sides register
        // under.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        for (Entry<?> entry : ENTRIES) {
            // The decoder always yields a Packet even though the entry stores it
            // with a wildcard type; safe to cast.
            Function<FriendlyByteBuf, Packet> decode =
                    (Function<FriendlyByteBuf, Packet>) (Function<FriendlyByteBuf, ?>) entry.decoder();
            // Encoding delegates to the packet's own write, so write and the registered decoder
            // must agree field for field.
            StreamCodec<FriendlyByteBuf, Payload> codec = StreamCodec.of(
                    (buf, p) -> p.packet().write(buf),
                    buf -> new Payload(entry.type(), decode.apply(buf)));
            if (entry.clientbound()) {
                registrar.playToClient(entry.type(), codec,
                        (p, ctx) -> ((ClientboundPacket) p.packet()).handleOnClient());
            } else {
                registrar.playToServer(entry.type(), codec,
                        (p, ctx) -> {
                            // Packets whose context player is not a ServerPlayer are dropped
                            // without being handled.
                            if (ctx.player() instanceof ServerPlayer sender) {
                                ((ServerboundPacket) p.packet()).handleOnServer(sender);
                            }
                        });
            }
        }
    }

    /**
     * Every send goes through here, so sending an unregistered packet fails fast on the sending
     * side instead of reaching the wire.
     */
    private static Payload wrap(Packet packet) {
        CustomPacketPayload.Type<Payload> type = TYPES.get(packet.getClass());
        if (type == null) {
            throw new IllegalArgumentException("Unregistered packet " + packet.getClass().getName());
        }
        return new Payload(type, packet);
    }

    /** Sends a packet to one player. */
    public static void sendToPlayer(ServerPlayer player, ClientboundPacket packet) {
        PacketDistributor.sendToPlayer(player, wrap(packet));
    }

    /** Sends a packet to everyone tracking the chunk at {@code pos}. */
    public static void sendToTracking(ServerLevel level, BlockPos pos, ClientboundPacket packet) {
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pos), wrap(packet));
    }

    /** Sends a packet to players within {@code radius} blocks of (x, y, z). */
    public static void sendToNear(ServerLevel level, double x, double y, double z,
                                  double radius, ClientboundPacket packet) {
        // The null excluded player means nobody in range is skipped, including any player at the
        // origin.
        PacketDistributor.sendToPlayersNear(level, null, x, y, z, radius, wrap(packet));
    }

    /** Sends a packet to the server (client-side → server). */
    public static void sendToServer(ServerboundPacket packet) {
        PacketDistributor.sendToServer(wrap(packet));
    }
}
