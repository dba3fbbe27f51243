// Stand-in for NeoForge's NetworkRegistry (the host is not available here): the registered payloads,
// and delivery in process: a payload is encoded with its codec into a real buffer, decoded, and the
// decoded copy handed to the receiving side's handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry(StreamCodec<? super FriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Entry> TO_CLIENT = new HashMap<>();
    private static final Map<ResourceLocation, Entry> TO_SERVER = new HashMap<>();
    /** The client's player, set by the client stand-in; clientbound payloads are handled only when there is a client. */
    public static Supplier<Player> clientPlayer = () -> null;

    private NetworkRegistry() {
    }

    static void add(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec,
                    IPayloadHandler<?> handler, boolean toClient) {
        Map<ResourceLocation, Entry> table = toClient ? TO_CLIENT : TO_SERVER;
        if (table.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        table.put(type.id(), new Entry(codec, handler));
    }

    /** Encodes, decodes and handles a payload sent to the client side (handled only when this process is a client). */
    public static void deliverToClient(CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(TO_CLIENT, payload, "clientbound");
        // Handled at once on the calling thread, with no connection in between; in NeoForge a
        // payload crosses a connection and its handler runs later on the receiving side.
        if (FMLEnvironment.dist.isClient()) handle(TO_CLIENT, decoded, clientPlayer.get());
    }

    /** Encodes, decodes and handles a payload a player sent to the server. */
    public static void deliverToServer(CustomPacketPayload payload, Player sender) {
        handle(TO_SERVER, roundTrip(TO_SERVER, payload, "serverbound"), sender);
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Map<ResourceLocation, Entry> table, CustomPacketPayload payload, String way) {
        Entry entry = table.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered " + way + " payload " + payload.type().id());
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry.codec();
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            CustomPacketPayload decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(Map<ResourceLocation, Entry> table, CustomPacketPayload payload, Player player) {
        IPayloadHandler<CustomPacketPayload> handler = (IPayloadHandler<CustomPacketPayload>) table.get(payload.type().id()).handler();
        IPayloadContext context = () -> player;
        handler.handle(payload, context);
    }
}
