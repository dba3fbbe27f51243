// Stand-in for Minecraft's Minecraft (no display here): the one client: its options, HUD, font, window, sounds,
// buffers and models, the open screen, and the level, player and integrated server a stand-in launcher joins to it.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

    /**
     * The one instance is made when the class loads, while the real client is built by its
     * launcher from a game configuration.
     */
    private static final Minecraft INSTANCE = new Minecraft();

    public final File gameDirectory = new File(".");
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler();
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();

    /** 1280x720 at GUI scale 2: a 640x360 GUI. */
    private final Window window = new Window(1280, 720, 2);
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager = ResourceManager.classpath();
    @Nullable
    private BlockRenderDispatcher blockRenderer;
    @Nullable
    private ItemRenderer itemRenderer;
    @Nullable
    private ModelManager modelManager;
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private LevelStorageSource levelSource;
    private volatile boolean running = true;

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Closes the open screen and opens {@code screen} (none for null) at the window's GUI size. */
    public void setScreen(@Nullable Screen screen) {
        // Closing to no screen leaves none open here, while the real client opens the title screen
        // when no level is loaded, or the death screen for a dead player.
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Sprite lookup in the atlas at {@code location}. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        // Any location gets a new atlas on first use, while the real client looks the atlas up
        // among those its model manager loaded.
        return atlases.computeIfAbsent(location, TextureAtlas::new)::getSprite;
    }

    private TextureAtlas blockAtlas() {
        return atlases.computeIfAbsent(InventoryMenu.BLOCK_ATLAS, TextureAtlas::new);
    }

    public synchronized BlockRenderDispatcher getBlockRenderer() {
        // The renderers and model manager are made on first call here, while the real client
        // builds them as it starts up.
        if (blockRenderer == null) {
            blockRenderer = new BlockRenderDispatcher(blockAtlas());
        }
        return blockRenderer;
    }

    public synchronized ItemRenderer getItemRenderer() {
        if (itemRenderer == null) {
            itemRenderer = new ItemRenderer(blockAtlas());
        }
        return itemRenderer;
    }

    public synchronized ModelManager getModelManager() {
        if (modelManager == null) {
            modelManager = new ModelManager(blockAtlas());
        }
        return modelManager;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Joins the client to the server running beside it (the stand-in launcher's call). */
    public void setSingleplayerServer(@Nullable IntegratedServer server) {
        this.singleplayerServer = server;
    }

    public synchronized LevelStorageSource getLevelSource() {
        if (levelSource == null) {
            levelSource = new LevelStorageSource(gameDirectory.toPath().resolve("saves"));
        }
        return levelSource;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    /** Asks the client to shut down; the stand-in launcher's client loop ends when it sees this. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
