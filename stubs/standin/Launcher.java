// Stand-in for the host's loader and dedicated server start (the host is not available here): finds
// the @Mod class, constructs it with a mod bus and container, posts the registration events in the
// host's order, loads the config, builds a server with one overworld and registers commands; then
// runs the console server or the GameTests.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    private static final long TICK_MILLIS = 50;
    /** Registries in the order the host posts their registration events; every other registry follows. */
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            Registries.SOUND_EVENT, NeoForgeRegistries.Keys.FLUID_TYPES, Registries.FLUID, Registries.BLOCK,
            Registries.ITEM, Registries.BLOCK_ENTITY_TYPE, Registries.MENU, Registries.CREATIVE_MODE_TAB);

    /** Worldgen decoration steps in the host's order (a biome's feature lists are indexed by them). */
    private static final List<String> GENERATION_STEPS = List.of("raw_generation", "lakes", "local_modifications",
            "underground_structures", "surface_structures", "strongholds", "underground_ores", "underground_decoration",
            "fluid_springs", "vegetal_decoration", "top_layer_modification");

    private static MinecraftServer server;
    private static ModContainer container;

    private Launcher() {
    }

    public static void main(String[] args) {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        boolean client = rest.remove("--client");
        boolean gametest = rest.remove("--gametest");
        MinecraftServer booted = boot(client);
        if (gametest) {
            System.exit(runGameTests(booted, rest));
        }
        console(booted);
        System.exit(0);
    }

    /** The host's part, once per JVM; later calls return the same server. */
    public static synchronized MinecraftServer boot(boolean client) {
        if (server != null) return server;
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Class<?> modClass = findModClass();
        IEventBus modBus = BusBuilder.builder().build();
        // The host's own entries register before any mod's.
        BuiltInRegistries.SOUND_EVENT.keySet();
        BuiltInRegistries.FLUID.keySet();
        BuiltInRegistries.BLOCK.keySet();
        BuiltInRegistries.ITEM.keySet();
        if (modClass != null) {
            String modId = modClass.getAnnotation(Mod.class).value();
            ModList.get().add(modId);
            container = new ModContainer(modId, modBus);
            ModLoadingContext.get().setActiveContainer(container);
            try {
                construct(modClass, modBus, container);
            } finally {
                ModLoadingContext.get().setActiveContainer(null);
            }
        }
        Set<ResourceKey<? extends Registry<?>>> order = new LinkedHashSet<>(REGISTRY_ORDER);
        order.addAll(BuiltInRegistries.keys());
        for (ResourceKey<? extends Registry<?>> key : order) modBus.post(new RegisterEvent(key));
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        registerHostCapabilities(capabilities);
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        if (container != null) {
            for (ModConfig config : container.getConfigs()) {
                config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
            }
        }
        if (client) Client.register(modBus);
        loadWorldgenData();
        server = client ? new IntegratedServer() : new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        System.out.println(modClass != null
                ? "Loaded mod " + container.getModId() + " (" + modClass.getName() + ")"
                : "No mod loaded");
        // Singleplayer: the client joins the server running beside it.
        if (client) Client.join(server);
        return server;
    }

    /** The host's own providers: each vanilla block entity that is a Container serves an item handler over it. */
    private static void registerHostCapabilities(RegisterCapabilitiesEvent event) {
        BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(BlockEntityType.CHEST); // the host's types register with their class
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            if (!BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).getNamespace().equals("minecraft")) continue;
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type,
                    (be, side) -> be instanceof Container inventory ? new InvWrapper(inventory) : null);
        }
    }

    /**
     * The data-pack part of the worldgen registries, as a server loads them: placed features by id,
     * then NeoForge's add_features biome modifiers applied to the biomes they name.
     */
    private static void loadWorldgenData() {
        Registry<PlacedFeature> placed = BuiltInRegistries.registry(Registries.PLACED_FEATURE);
        DataPack.entries("worldgen/placed_feature").forEach((id, json) -> placed.add(id, new PlacedFeature()));
        Registry<Biome> biomes = BuiltInRegistries.registry(Registries.BIOME);
        biomes.getOrThrow(Biomes.PLAINS); // the host's biomes register with their class
        for (Map.Entry<ResourceLocation, JsonObject> modifier : DataPack.entries("neoforge/biome_modifier").entrySet()) {
            JsonObject json = modifier.getValue();
            if (!"neoforge:add_features".equals(json.get("type").getAsString())) continue;
            int step = GENERATION_STEPS.indexOf(json.get("step").getAsString());
            if (step < 0) throw new IllegalStateException("Unknown generation step in biome modifier " + modifier.getKey());
            List<Holder<PlacedFeature>> features = new ArrayList<>();
            for (String id : ids(json.get("features"))) {
                features.add(placed.getHolder(ResourceLocation.parse(id)).orElseThrow(() ->
                        new IllegalStateException("Biome modifier " + modifier.getKey() + " names unknown feature " + id)));
            }
            for (String id : ids(json.get("biomes"))) {
                Set<ResourceLocation> targets = id.startsWith("#")
                        ? DataPack.tag(TagKey.create(Registries.BIOME, ResourceLocation.parse(id.substring(1))))
                        : Set.of(ResourceLocation.parse(id));
                for (ResourceLocation target : targets) {
                    Biome biome = biomes.get(target);
                    if (biome != null) features.forEach(f -> biome.getGenerationSettings().addFeature(step, f));
                }
            }
        }
    }

    /** An id, or a list of ids, from a data file. */
    private static List<String> ids(JsonElement element) {
        List<String> ids = new ArrayList<>();
        if (element.isJsonArray()) element.getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        else ids.add(element.getAsString());
        return ids;
    }

    /** The loaded mod's container, null when no mod loaded. */
    public static ModContainer container() {
        return container;
    }

    /** Runs the named GameTests (all when none are named); returns the exit code. */
    static int runGameTests(MinecraftServer server, List<String> names) {
        List<GameTestRunner.Result> results = GameTestRunner.run(server, names);
        int failed = 0;
        for (GameTestRunner.Result result : results) {
            if (result.passed()) {
                System.out.println("PASS " + result.name() + " (" + result.ticks() + " ticks)");
            } else {
                failed++;
                System.out.println("FAIL " + result.name() + ": " + result.message());
            }
        }
        System.out.println((results.size() - failed) + " passed, " + failed + " failed");
        return failed == 0 ? 0 : 1;
    }

    /** 20 ticks a second; each line of standard input runs as a console command between ticks. */
    static void console(MinecraftServer server) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) lines.add(line);
            } catch (IOException e) {
                System.err.println("Console input failed: " + e);
            }
            lines.add("\u0000eof");
        }, "Console input");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Server started; type a command (help lists them, stop ends).");
        CommandSourceStack console = server.createCommandSourceStack();
        long next = System.currentTimeMillis();
        while (server.isRunning()) {
            String line;
            while (server.isRunning() && (line = lines.poll()) != null) {
                if (line.equals("\u0000eof")) {
                    server.halt(false);
                } else if (!line.isBlank() && !(Client.joined() && Client.command(line))) {
                    server.getCommands().performPrefixedCommand(console.withLevel(server.overworld()), line.strip());
                }
            }
            if (!server.isRunning()) break;
            server.tickServer();
            if (Client.joined()) {
                Client.tick();
                Client.frame();
            }
            next += TICK_MILLIS;
            long wait = next - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    server.halt(false);
                }
            } else {
                next = System.currentTimeMillis();
            }
        }
        server.stopped();
    }

    /** Builds the mod with the arguments its constructor asks for (mod bus, container, dist). */
    private static void construct(Class<?> modClass, IEventBus modBus, ModContainer container) {
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) throw new IllegalStateException(modClass + " needs exactly one public constructor");
        Constructor<?> constructor = constructors[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = modBus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = FMLEnvironment.dist;
            else throw new IllegalStateException("Unsupported constructor argument " + types[i] + " in " + modClass);
        }
        try {
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Failed to construct mod " + modClass.getName(), cause);
        }
    }

    /** The first class on the classpath (directories and non-library jars) annotated with @Mod. */
    private static Class<?> findModClass() {
        List<Class<?>> found = annotated(Mod.class);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Classes on the classpath (directories, and jars outside the Maven repository) annotated with
     * {@code annotation}: class files that name it are loaded and checked.
     */
    static List<Class<?>> annotated(Class<? extends Annotation> annotation) {
        byte[] needle = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        ClassLoader loader = Launcher.class.getClassLoader();
        List<Class<?>> found = new ArrayList<>();
        for (Path root : classpath()) {
            for (String file : files(root)) {
                if (!file.endsWith(".class")) continue;
                try (InputStream in = loader.getResourceAsStream(file)) {
                    if (in == null || !mentions(in.readAllBytes(), needle)) continue;
                    Class<?> type = Class.forName(file.substring(0, file.length() - ".class".length()).replace('/', '.'),
                            false, loader);
                    if (type.isAnnotationPresent(annotation)) found.add(type);
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Could not scan " + root, e);
                }
            }
        }
        return found;
    }

    /** The class path roots: those of the URL class loaders that load the launcher (as under exec:java), then java.class.path. */
    public static Set<Path> classpath() {
        Set<Path> roots = new LinkedHashSet<>();
        for (ClassLoader loader = Launcher.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (!(loader instanceof java.net.URLClassLoader urls)) continue;
            for (java.net.URL url : urls.getURLs()) {
                try {
                    if (url.getProtocol().equals("file")) roots.add(Path.of(url.toURI()));
                } catch (java.net.URISyntaxException e) {
                    throw new IllegalStateException("Bad class path entry " + url, e);
                }
            }
        }
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
        }
        return roots;
    }

    /** Paths (with '/') of the files in a class path directory, or in a jar outside the Maven repository. */
    static List<String> files(Path root) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    walk.filter(Files::isRegularFile).sorted()
                            .forEach(f -> names.add(root.relativize(f).toString().replace(java.io.File.separatorChar, '/')));
                }
            } else if (Files.isRegularFile(root) && !root.toString().contains(java.io.File.separator + ".m2" + java.io.File.separator)) {
                try (JarFile jar = new JarFile(root.toFile())) {
                    jar.stream().map(JarEntry::getName).forEach(names::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return names;
    }

    /** Whether a class file names the annotation (checked properly after loading). */
    private static boolean mentions(byte[] classFile, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= classFile.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (classFile[i + j] != needle[j]) continue outer;
            }
            return true;
        }
        return false;
    }
}
