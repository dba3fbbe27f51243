package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** The stand-in host's own behaviour, where the mod's jobs run through it. */
class HostTest {

    @Test
    void nbtSurvivesTheGzipFormat() throws Exception {
        CompoundTag root = new CompoundTag();
        root.putInt("i", -7);
        root.putDouble("d", 2.5);
        root.putString("s", "héllo");
        root.putLongArray("l", new long[] {1L, Long.MIN_VALUE});
        ListTag list = new ListTag();
        list.add(StringTag.valueOf("a"));
        root.put("list", list);
        root.getCompound("absent").putInt("x", 1); // a fresh compound, not attached
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, out);
        CompoundTag back = NbtIo.readCompressed(new ByteArrayInputStream(out.toByteArray()), NbtAccounter.unlimitedHeap());
        assertEquals(root, back);
        assertEquals("a", back.getList("list", Tag.TAG_STRING).getString(0));
        assertEquals(0, back.getList("list", Tag.TAG_INT).size());
        assertFalse(back.contains("absent"));
        assertArrayEquals(new long[] {1L, Long.MIN_VALUE}, back.getLongArray("l"));
    }

    @Test
    void bufferRoundTripsTheWireTypes() {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        BlockPos pos = new BlockPos(-30_000, -64, 12_345);
        buf.writeVarInt(-1).writeVarLong(1L << 40).writeUtf("ünïcode").writeBlockPos(pos)
                .writeEnum(Direction.WEST).writeDouble(0.1).writeByteArray(new byte[] {1, 2});
        assertEquals(-1, buf.readVarInt());
        assertEquals(1L << 40, buf.readVarLong());
        assertEquals("ünïcode", buf.readUtf());
        assertEquals(pos, buf.readBlockPos());
        assertEquals(Direction.WEST, buf.readEnum(Direction.class));
        assertEquals(0.1, buf.readDouble());
        assertArrayEquals(new byte[] {1, 2}, buf.readByteArray());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void positionsAndDirectionsFollowTheHost() {
        BlockPos pos = new BlockPos(3, -5, -7);
        assertEquals(pos, BlockPos.of(pos.asLong()));
        assertEquals(-7, BlockPos.getZ(pos.asLong()));
        assertEquals(new BlockPos(1, 0, 0), new BlockPos(0, 0, -1).rotate(Rotation.CLOCKWISE_90));
        assertEquals(0, Direction.SOUTH.get2DDataValue());
        assertEquals(Direction.EAST, Direction.NORTH.getClockWise());
        assertEquals(Direction.WEST, Direction.fromYRot(90));
        assertEquals(List.of(Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST),
                List.of(Direction.values()));
        int n = 0;
        for (BlockPos ignored : BlockPos.betweenClosed(new BlockPos(1, 1, 1), new BlockPos(0, 0, 0))) n++;
        assertEquals(8, n);
    }

    @Test
    void componentsRenderTheirArguments() {
        Component text = Component.translatable("no.such.key.%s");
        assertEquals("no.such.key.%s", text.getString());
        assertEquals("ab", Component.literal("a").append(Component.literal("b")).getString());
    }

    @Test
    void dispatcherParsesRunsAndSuggests() throws CommandSyntaxException {
        CommandDispatcher<String> dispatcher = new CommandDispatcher<>();
        dispatcher.register(com.mojang.brigadier.builder.LiteralArgumentBuilder.<String>literal("say")
                .requires(source -> !source.equals("guest"))
                .then(com.mojang.brigadier.builder.RequiredArgumentBuilder.<String, String>argument("word", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(List.of("alpha", "beta"), builder))
                        .executes(context -> StringArgumentType.getString(context, "word").length())));
        assertEquals(5, dispatcher.execute("say hello", "op"));
        CommandSyntaxException incomplete = assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("say", "op"));
        assertEquals("Unknown or incomplete command", incomplete.getRawMessage());
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("say hello", "guest"));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("say two words", "op"));
        assertEquals("beta", dispatcher.getCompletionSuggestions(dispatcher.parse("say b", "op")).join()
                .getList().get(0).getText());
    }

    @Test
    void consoleRunsCommandsWithRelativePositions() {
        MinecraftServer server = Launcher.boot(false);
        Commands commands = server.getCommands();
        commands.getDispatcher().register(Commands.literal("where")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(context -> BlockPosArgument.getBlockPos(context, "pos").getX())));
        CommandSourceStack console = server.createCommandSourceStack().withPosition(new Vec3(10.5, 64, 0));
        assertEquals(7, commands.performPrefixedCommand(console, "/where ~-3 ~ 5"));
        assertTrue(commands.performPrefixedCommand(console, "help") > 0);
        assertEquals(0, commands.performPrefixedCommand(console, "nonsense"));
        CommandSourceStack.Message last = console.messages().get(console.messages().size() - 1);
        assertFalse(last.success());
    }

    @Test
    void configValuesLoadAndSave(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("section");
        ModConfigSpec.DoubleValue scale = builder.comment("A scale.").defineInRange("scale", 2.0, 0.0, 10.0);
        ModConfigSpec.BooleanValue flag = builder.define("flag", true);
        builder.pop();
        ModConfigSpec spec = builder.build();
        assertThrows(IllegalStateException.class, scale::get);
        Path file = dir.resolve("test-common.toml");
        Files.writeString(file, "[section]\nscale = 99.0\nflag = false\n");
        spec.load(file);
        assertEquals(2.0, scale.get()); // out of range: corrected to the default
        assertFalse(flag.get());
        scale.set(4.5);
        assertTrue(Files.readString(file).contains("4.5"));
    }

    record Ping(CustomPacketPayload.Type<Ping> type, String text) implements CustomPacketPayload {
    }

    @Test
    void payloadsTravelThroughTheirCodec() {
        CustomPacketPayload.Type<Ping> type = new CustomPacketPayload.Type<>(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hosttest", "ping"));
        List<String> received = new java.util.ArrayList<>();
        new RegisterPayloadHandlersEvent().registrar("1").playToServer(type,
                StreamCodec.of((buf, ping) -> buf.writeUtf(ping.text().toUpperCase()), buf -> new Ping(type, buf.readUtf())),
                (ping, context) -> received.add(ping.text()));
        PacketDistributor.sendToServer(new Ping(type, "hello"));
        assertEquals(List.of("HELLO"), received);
    }

    @Test
    void deferredEntriesBindOnTheirRegistryEvent() {
        IEventBus bus = BusBuilder.builder().build();
        DeferredRegister<SoundEvent> sounds = DeferredRegister.create(Registries.SOUND_EVENT, "hosttest");
        DeferredHolder<SoundEvent, SoundEvent> ping = sounds.register("ping",
                () -> SoundEvent.createVariableRangeEvent(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("hosttest", "ping")));
        sounds.register(bus);
        assertThrows(NullPointerException.class, ping::get);
        bus.post(new RegisterEvent(Registries.BLOCK));
        assertFalse(ping.isBound());
        bus.post(new RegisterEvent(Registries.SOUND_EVENT));
        assertEquals("hosttest:ping", ping.get().getLocation().toString());
        assertNull(DataPack.json("data/hosttest/none.json"));
    }
}
