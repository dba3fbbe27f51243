// Stand-in for the game client beside its integrated server (the host is not available here): posts the client
// registration events, joins one player, mirrors the server's block changes into the client level, opens the screen of
// each menu the server opens, passes the player's clicks, keys and uses on, and runs client ticks and frames.
// Nothing draws pixels: a frame records the text drawn in a GuiGraphics and counts the vertices renderers write.
package standin;

import com.mojang.blaze3d.platform.Window;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class Client {
    public static final String PLAYER_NAME = "Player";
    /** How far the player reaches to pick a block. */
    private static final double REACH = 4.5;

    private static final Connection CONNECTION = new Connection();
    /** Block positions the server has sent changes for, not yet applied to the client level. */
    private static final Set<BlockPos> pending = new LinkedHashSet<>();
    /** Client block entities, by position (all come through {@link #applyUpdates}). */
    private static final Set<BlockPos> blockEntities = new LinkedHashSet<>();
    /** One renderer per block-entity type, made at the first frame that needs it. */
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    private static MinecraftServer server;
    private static ServerPlayer serverPlayer;
    /** The id of the menu open on both sides, 0 for none. */
    private static int openMenuId;

    private Client() {
    }

    /** The client's part of loading: the client registration events on the mod bus. */
    static void register(IEventBus modBus) {
        RegisterClientExtensionsEvent extensions = new RegisterClientExtensionsEvent();
        // The host's own first: the vanilla water and lava textures (water in the default water colour).
        extensions.registerFluidType(vanillaFluid("water", 0xFF3F76E4), Fluids.WATER.getFluidType());
        extensions.registerFluidType(vanillaFluid("lava", 0xFFFFFFFF), Fluids.LAVA.getFluidType());
        modBus.post(extensions);
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
    }

    private static IClientFluidTypeExtensions vanillaFluid(String name, int tint) {
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.withDefaultNamespace("block/" + name + "_still");
            }

            @Override
            public int getTintColor() {
                return tint;
            }
        };
    }

    /**
     * Joins one player to the server as singleplayer does: a server player logs in (the login event
     * runs), and the client gets its own level and player beside it.
     */
    static void join(MinecraftServer joined) {
        server = joined;
        Minecraft minecraft = Minecraft.getInstance();
        if (joined instanceof IntegratedServer integrated) minecraft.setSingleplayerServer(integrated);
        ServerLevel overworld = joined.overworld();
        overworld.clientUpdates = pending::add;
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, PLAYER_NAME, new ClientPacketListener());
        level.addFreshEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        NetworkRegistry.clientPlayer = () -> minecraft.player;
        serverPlayer = new ServerPlayer(joined, overworld, PLAYER_NAME);
        joined.getPlayerList().placeNewPlayer(serverPlayer);
        sync();
    }

    public static boolean joined() {
        return serverPlayer != null;
    }

    public static Minecraft minecraft() {
        return Minecraft.getInstance();
    }

    public static LocalPlayer player() {
        return Minecraft.getInstance().player;
    }

    /** The same player on the server. */
    public static ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Nullable
    public static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Puts the player (both sides) at {@code (x, y, z)} looking along {@code yRot}/{@code xRot} degrees. */
    public static void moveTo(double x, double y, double z, float yRot, float xRot) {
        sync();
        serverPlayer.teleportTo(serverPlayer.serverLevel(), x, y, z, yRot, xRot);
        player().moveTo(x, y, z, yRot, xRot);
        pick();
    }

    /** Turns the player (both sides) to look at the centre of {@code pos}. */
    public static void lookAt(BlockPos pos) {
        LocalPlayer player = player();
        Vec3 to = Vec3.atCenterOf(pos).subtract(player.getEyePosition());
        float yRot = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
        float xRot = (float) Math.toDegrees(Math.atan2(-to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
        moveTo(player.getX(), player.getY(), player.getZ(), yRot, xRot);
    }

    /**
     * What the player looks at, as the host picks it each tick: the first block along the view
     * within reach, taken as a full cube, or a miss.
     */
    private static void pick() {
        LocalPlayer player = player();
        Level level = player.level();
        Vec3 from = player.getEyePosition();
        Vec3 dir = player.getViewVector(1f);
        int[] cell = {Mth.floor(from.x), Mth.floor(from.y), Mth.floor(from.z)};
        double[] start = {from.x, from.y, from.z};
        double[] d = {dir.x, dir.y, dir.z};
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            delta[a] = d[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(d[a]);
            next[a] = d[a] == 0 ? Double.POSITIVE_INFINITY
                    : (d[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * delta[a];
        }
        Direction face = null;
        double t = 0;
        while (t <= REACH) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            // Any non-air state stops the ray, a water or lava block included, and no block's own
            // shape is used; the game's pick passes through fluids.
            if (!level.getBlockState(pos).isAir()) {
                Minecraft.getInstance().hitResult = new BlockHitResult(from.add(dir.scale(t)),
                        face == null ? Direction.UP : face, pos, face == null);
                return;
            }
            // Step into the neighbouring cell whose boundary the ray meets first.
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            t = next[a];
            next[a] += delta[a];
            cell[a] += d[a] > 0 ? 1 : -1;
            face = Direction.fromAxisAndDirection(Direction.Axis.values()[a],
                    d[a] > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
        }
        Vec3 end = from.add(dir.scale(REACH));
        Minecraft.getInstance().hitResult = BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end));
    }

    /** What reaches the client now: block changes, the player's inventory, menus opened or closed. */
    public static void sync() {
        applyUpdates();
        Inventory from = serverPlayer.getInventory();
        Inventory to = player().getInventory();
        for (int slot = 0; slot < from.getContainerSize(); slot++) {
            if (!ItemStack.matches(from.getItem(slot), to.getItem(slot))) to.setItem(slot, from.getItem(slot).copy());
        }
        // The held slot is the client's choice.
        from.selected = to.selected;
        syncMenu();
    }

    /** Block changes the server sent: the block state, then the block entity's update data. */
    private static void applyUpdates() {
        ClientLevel level = Minecraft.getInstance().level;
        ServerLevel source = serverPlayer.serverLevel();
        for (BlockPos pos : pending.toArray(new BlockPos[0])) {
            pending.remove(pos);
            BlockEntity before = level.getBlockEntity(pos);
            level.setBlock(pos, source.getBlockState(pos), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
            BlockEntity sent = source.getBlockEntity(pos);
            BlockEntity mirror = level.getBlockEntity(pos);
            if (sent == null || mirror == null) {
                blockEntities.remove(pos);
                continue;
            }
            blockEntities.add(pos);
            if (mirror != before) {
                // A block entity new to the client takes the full update tag, as with a chunk load.
                mirror.handleUpdateTag(sent.getUpdateTag(source.registryAccess()), level.registryAccess());
            } else {
                Packet<?> packet = sent.getUpdatePacket();
                if (packet instanceof ClientboundBlockEntityDataPacket data) {
                    mirror.onDataPacket(CONNECTION, data, level.registryAccess());
                }
            }
        }
    }

    /** Opens on the client the menu the server opened, or closes what either side closed. */
    private static void syncMenu() {
        LocalPlayer player = player();
        AbstractContainerMenu onServer = serverPlayer.containerMenu;
        if (openMenuId != 0 && player.containerMenu == player.inventoryMenu) {
            // The client closed it (its screen went): the server is told.
            if (onServer != serverPlayer.inventoryMenu && onServer.containerId == openMenuId) serverPlayer.closeContainer();
            openMenuId = 0;
            onServer = serverPlayer.containerMenu;
        }
        if (onServer == serverPlayer.inventoryMenu) {
            if (openMenuId != 0) {
                openMenuId = 0;
                player.closeContainer();
            }
            return;
        }
        if (onServer.containerId != openMenuId) openScreen(onServer.getType(), onServer.containerId);
    }

    /** The client side of an opened menu: the menu from its type and the extra data, then its registered screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void openScreen(MenuType<?> type, int containerId) {
        LocalPlayer player = player();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(serverPlayer.openMenuData()),
                player.level().registryAccess());
        AbstractContainerMenu menu = type.create(containerId, player.getInventory(), data);
        MenuScreens.ScreenConstructor constructor = MenuScreens.getConstructor(type);
        openMenuId = containerId;
        player.containerMenu = menu;
        if (constructor == null) {
            System.err.println("No screen registered for menu type " + type);
            return;
        }
        Minecraft.getInstance().setScreen((Screen) constructor.create(menu, player.getInventory(), serverPlayer.openMenuTitle()));
    }

    // ---- ticks and frames ----

    /** One client tick: server news, the open screen, the client level, sounds, then ClientTickEvent.Post. */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        sync();
        pick();
        if (minecraft.screen != null) minecraft.screen.tick();
        minecraft.level.tick();
        minecraft.getSoundManager().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        sync();
        if (!minecraft.isRunning()) server.halt(false);
    }

    /** {@code ticks} game ticks of server and client, with a frame drawn after each. */
    public static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            tick();
            frame();
        }
    }

    /** One frame with the cursor off screen. */
    public static GuiGraphics frame() {
        return frame(-1, -1);
    }

    /**
     * One frame: the world (block-entity renderers near the camera, the level stage events), then the
     * HUD (RenderGuiEvent.Post) and the open screen with the cursor at GUI {@code (mouseX, mouseY)}.
     * Returns what was drawn on the GUI.
     */
    public static GuiGraphics frame(int mouseX, int mouseY) {
        Minecraft minecraft = Minecraft.getInstance();
        sync();
        Camera camera = new Camera();
        camera.setPosition(player().getEyePosition());
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        renderBlockEntities(camera, buffers);
        // Only these two stages are posted, each with a fresh identity pose; NeoForge posts more
        // each frame, such as AFTER_SKY, AFTER_ENTITIES and AFTER_PARTICLES.
        for (RenderLevelStageEvent.Stage stage : new RenderLevelStageEvent.Stage[]{
                RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS}) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new com.mojang.blaze3d.vertex.PoseStack(), camera,
                    DeltaTracker.ZERO));
        }
        buffers.endBatch();
        GuiGraphics graphics = new GuiGraphics(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        // Only the Post event is posted; the game posts RenderGuiEvent.Pre before drawing the HUD,
        // then Post.
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, DeltaTracker.ZERO));
        if (minecraft.screen != null) minecraft.screen.render(graphics, mouseX, mouseY, 0f);
        return graphics;
    }

    /** Each client block entity with a renderer, within the renderer's view distance of the camera. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderBlockEntities(Camera camera, MultiBufferSource buffers) {
        Level level = Minecraft.getInstance().level;
        Vec3 eye = camera.getPosition();
        for (BlockPos pos : blockEntities) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) continue;
            BlockEntityRenderer renderer = renderer(be.getType());
            if (renderer == null) continue;
            double range = renderer.getViewDistance();
            if (Vec3.atCenterOf(pos).distanceToSqr(eye) > range * range) continue;
            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            // The partial tick is always 0 here, where the game passes the frame's fraction
            // between ticks.
            renderer.render(be, 0f, pose, buffers, LevelRenderer.getLightColor(level, pos), OverlayTexture.NO_OVERLAY);
        }
    }

    /** The renderer for a block-entity type (made once), or null when none is registered. */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockEntityRenderer<?> renderer(BlockEntityType<?> type) {
        BlockEntityRendererProvider provider = BlockEntityRenderers.provider(type);
        if (provider == null) return null;
        // Made on first use; the game builds every registered renderer together when resources
        // load.
        return renderers.computeIfAbsent(type, t -> provider.create(new BlockEntityRendererProvider.Context()));
    }

    // ---- the player's input ----

    /** A left click at GUI {@code (x, y)} on the open screen (press and release); whether the press was taken. */
    public static boolean click(double x, double y) {
        Screen screen = screen();
        if (screen == null) return false;
        boolean taken = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        sync();
        return taken;
    }

    private static final int LEFT_SHIFT = 340;

    /** The same click with shift held. */
    public static boolean shiftClick(double x, double y) {
        Window window = Minecraft.getInstance().getWindow();
        window.setKeyDown(LEFT_SHIFT, true);
        try {
            return click(x, y);
        } finally {
            window.setKeyDown(LEFT_SHIFT, false);
        }
    }

    /** A key press (GLFW key code) on the open screen. */
    public static boolean key(int keyCode) {
        Screen screen = screen();
        // Scan code and modifiers are always 0, even during shiftClick, where the game passes what
        // GLFW reports.
        boolean taken = screen != null && screen.keyPressed(keyCode, 0, 0);
        sync();
        return taken;
    }

    /**
     * The player uses (right-clicks) the block at {@code pos} on its {@code face} with the main hand,
     * then the off hand, as the host does: the client acts first, then the server on the use packet;
     * a hand whose use on the block is not taken goes on to using its item.
     */
    public static InteractionResult useBlock(BlockPos pos, Direction face) {
        sync();
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).relative(face, 0.5), face, pos, false);
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = ServerPlayerGameMode.use(player(), player().level(), player().getItemInHand(hand), hand, hit);
            serverPlayer.gameMode.useItemOn(serverPlayer, serverPlayer.serverLevel(), serverPlayer.getItemInHand(hand),
                    hand, hit);
            sync();
            if (result.consumesAction() || result == InteractionResult.FAIL) return result;
            if (!player().getItemInHand(hand).isEmpty()) {
                result = useItem(hand);
                if (result.consumesAction()) return result;
            }
        }
        return result;
    }

    public static InteractionResult useBlock(BlockPos pos) {
        return useBlock(pos, Direction.UP);
    }

    /** The player uses the item in {@code hand} in the air: the client first, then the server. */
    public static InteractionResult useItem(InteractionHand hand) {
        sync();
        InteractionResult result = useItem(player(), hand);
        useItem(serverPlayer, hand);
        sync();
        return result;
    }

    /** The main hand's item, then the off hand's, used in the air until one is taken. */
    public static InteractionResult useItem() {
        InteractionResult result = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            result = useItem(hand);
            if (result.consumesAction()) return result;
        }
        return result;
    }

    /** One side's handling of an item used in the air; the stack it gives back goes in the hand. */
    private static InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) return InteractionResult.PASS;
        InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    // ---- console ----

    /**
     * A console line for the client, {@code client <action>}: {@code tp x y z}, {@code use x y z},
     * {@code useitem}, {@code click x y}, {@code key code}, {@code close}, {@code screen} (prints the
     * text the open screen draws). Returns false when the line is not a client line.
     */
    static boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length < 2 || !words[0].equals("client")) return false;
        try {
            switch (words[1]) {
                case "tp" -> moveTo(num(words, 2), num(words, 3), num(words, 4), 0f, 0f);
                case "use" -> System.out.println(useBlock(BlockPos.containing(num(words, 2), num(words, 3), num(words, 4))));
                case "useitem" -> System.out.println(useItem());
                case "click" -> System.out.println(click(num(words, 2), num(words, 3)));
                case "key" -> System.out.println(key((int) num(words, 2)));
                case "close" -> player().closeContainer();
                case "screen" -> {
                    Screen screen = screen();
                    System.out.println(screen == null ? "No screen open" : screen.getClass().getSimpleName());
                    if (screen != null) frame().texts().forEach(text -> System.out.println("  " + text));
                }
                default -> System.out.println("Client actions: tp, use, useitem, click, key, close, screen");
            }
        } catch (RuntimeException e) {
            System.out.println("Client action failed: " + e);
        }
        sync();
        return true;
    }

    private static double num(String[] words, int index) {
        if (index >= words.length) throw new IllegalArgumentException("missing number " + (index - 1));
        return Double.parseDouble(words[index]);
    }
}
