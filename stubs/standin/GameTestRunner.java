// Stand-in for the host's GameTest server (the host is not available here): finds the @GameTest methods of
// the @GameTestHolder classes on the classpath, and runs each in a fresh level: places its template
// (data/<ns>/structure/<name>.nbt) at the origin, calls the method, then ticks the server until the test
// succeeds, fails or times out.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestRunner {
    /** Where each test's template (0,0,0) is placed. */
    public static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    public record Result(String name, boolean passed, String message, long ticks) {}

    private record Case(String name, Method method, ResourceLocation template, int timeout, long setupTicks) {}

    private GameTestRunner() {
    }

    /** Runs the named tests (all when empty) one at a time, in declaration order. */
    public static List<Result> run(MinecraftServer server, Collection<String> names) {
        List<Case> all = discover();
        List<Result> results = new ArrayList<>();
        Set<String> wanted = new LinkedHashSet<>(names);
        boolean every = wanted.isEmpty();
        // Each test gets a fresh level; the server's own overworld comes back afterwards for whatever shares it.
        ServerLevel overworld = server.overworld();
        try {
            for (Case c : all) {
                if (every || wanted.remove(c.name()) | wanted.remove(qualified(c))) results.add(runOne(server, c));
            }
        } finally {
            server.setOverworld(overworld);
        }
        for (String missing : wanted) results.add(new Result(missing, false, "no such test", 0));
        return results;
    }

    private static String qualified(Case c) {
        return c.method().getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT) + "." + c.name();
    }

    private static Result runOne(MinecraftServer server, Case c) {
        ServerLevel level = new ServerLevel(server);
        server.setOverworld(level);
        long ticks = 0;
        try {
            // Unlike the game, which lays the tests of a batch out side by side in one level, each
            // test here gets a level of its own and its template always sits at the origin.
            placeTemplate(level, c.template(), ORIGIN);
            for (long i = 0; i < c.setupTicks(); i++) server.tickServer();
            GameTestHelper helper = new GameTestHelper(level, ORIGIN);
            invoke(c.method(), helper);
            while (!helper.isDone()) {
                if (ticks >= c.timeout()) {
                    String waiting = helper.pendingMessage();
                    return new Result(c.name(), false, waiting != null ? waiting
                            : "Didn't succeed or fail within " + c.timeout() + " ticks", ticks);
                }
                server.tickServer();
                ticks++;
                helper.tick();
            }
            return new Result(c.name(), true, "", ticks);
        } catch (Throwable t) {
            return new Result(c.name(), false, describe(t), ticks);
        }
    }

    private static void invoke(Method method, GameTestHelper helper) throws Throwable {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String describe(Throwable t) {
        if (t instanceof GameTestAssertException) return t.getMessage();
        StringBuilder sb = new StringBuilder(t.toString());
        for (StackTraceElement e : t.getStackTrace()) {
            // The first frame outside the JDK, the host and this stand-in.
            if (!e.getClassName().matches("(java|javax|jdk|sun|com\\.sun|net\\.minecraft|net\\.neoforged|com\\.mojang|standin)\\..*")) {
                sb.append(" at ").append(e);
                break;
            }
        }
        return sb.toString();
    }

    // ---- templates ----

    /** Places a structure template: "size", "palette" [{Name, Properties}], "blocks" [{pos, state, nbt?}]. */
    static void placeTemplate(ServerLevel level, ResourceLocation template, BlockPos origin) throws IOException {
        String path = "data/" + template.getNamespace() + "/structure/" + template.getPath() + ".nbt";
        CompoundTag root;
        try (InputStream in = GameTestRunner.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new GameTestAssertException("Missing template " + template + " (" + path + ")");
            root = NbtIo.readCompressed(in);
        }
        // Only the single "palette" list is read, while the game also accepts a "palettes" list of
        // alternatives; the template's "entities" are not placed here, unlike the game.
        ListTag palette = root.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) states.add(state(palette.getCompound(i)));
        ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompound(i);
            ListTag pos = entry.getList("pos", Tag.TAG_INT);
            BlockPos at = origin.offset(pos.getInt(0), pos.getInt(1), pos.getInt(2));
            level.setBlock(at, states.get(entry.getInt("state")), Block.UPDATE_CLIENTS);
            if (entry.contains("nbt")) {
                BlockEntity be = level.getBlockEntity(at);
                if (be != null) be.loadWithComponents(entry.getCompound("nbt"), level.registryAccess());
            }
        }
    }

    private static BlockState state(CompoundTag entry) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(entry.getString("Name")));
        BlockState state = block.defaultBlockState();
        CompoundTag props = entry.getCompound("Properties");
        for (String key : props.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) state = with(state, property, props.getString(key));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    // ---- discovery ----

    private static List<Case> discover() {
        List<Case> cases = new ArrayList<>();
        for (Class<?> holder : Launcher.annotated(GameTestHolder.class)) {
            String namespace = holder.getAnnotation(GameTestHolder.class).value();
            for (String name : declaredMethodNames(holder)) {
                for (Method m : holder.getDeclaredMethods()) {
                    if (!m.getName().equals(name) || !m.isAnnotationPresent(GameTest.class)
                            || !Modifier.isStatic(m.getModifiers())) continue;
                    GameTest test = m.getAnnotation(GameTest.class);
                    PrefixGameTestTemplate prefix = m.isAnnotationPresent(PrefixGameTestTemplate.class)
                            ? m.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
                    String template = test.template().isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : test.template();
                    if (prefix == null || prefix.value()) template = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
                    ResourceLocation id = template.contains(":") ? ResourceLocation.parse(template)
                            : ResourceLocation.fromNamespaceAndPath(namespace, template);
                    m.setAccessible(true);
                    // Only the timeout and setup ticks are taken from @GameTest; rotation, batch,
                    // attempts and required are ignored, so a test marked not required still
                    // counts as a failure when it fails.
                    cases.add(new Case(m.getName(), m, id, test.timeoutTicks(), test.setupTicks()));
                }
            }
        }
        return cases;
    }

    /** Method names in the order the class file lists them (javac keeps source order). */
    private static List<String> declaredMethodNames(Class<?> type) {
        String resource = type.getName().replace('.', '/') + ".class";
        try (InputStream raw = type.getClassLoader().getResourceAsStream(resource)) {
            if (raw == null) throw new IOException("no class file for " + type.getName());
            DataInputStream in = new DataInputStream(raw);
            in.readInt();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            String[] utf8 = new String[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1 -> utf8[i] = in.readUTF();
                    case 3, 4, 9, 10, 11, 12, 17, 18 -> in.skipNBytes(4);
                    case 5, 6 -> {
                        in.skipNBytes(8);
                        i++;
                    }
                    case 7, 8, 16, 19, 20 -> in.skipNBytes(2);
                    case 15 -> in.skipNBytes(3);
                    default -> throw new IOException("bad constant pool tag " + tag);
                }
            }
            in.skipNBytes(6);
            in.skipNBytes(2L * in.readUnsignedShort());
            skipMembers(in);
            int methods = in.readUnsignedShort();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < methods; i++) {
                in.skipNBytes(2);
                String name = utf8[in.readUnsignedShort()];
                in.skipNBytes(2);
                skipAttributes(in);
                if (!names.contains(name)) names.add(name);
            }
            return names;
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + type.getName(), e);
        }
    }

    private static void skipMembers(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipNBytes(6);
            skipAttributes(in);
        }
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int i = 0; i < n; i++) {
            in.skipNBytes(2);
            in.skipNBytes(in.readInt() & 0xFFFFFFFFL);
        }
    }
}
