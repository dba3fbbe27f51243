/*
 * Drives the in-process client through screens, HUD, sounds and renderers, checking the
 * server-side effect of what the player does. One server with the client is booted before all
 * tests, and the shared level is written directly to set each site up. Helpers build blueprints by
 * command, walk the player to a block and use it, click drawn labels, put items in the hotbar and
 * count rendered vertices. Each test leaves no screen open behind it, so the next one starts from
 * the world view.
 */
package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.criticality.client.guide.ManualScreen;
import dev.criticality.client.screen.ReactorScreen;
import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;
import dev.criticality.content.machine.tank.FluidTankBlockEntity;
import dev.criticality.content.tool.ModTools;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.platform.Network;
import dev.criticality.reactor.ReactorCommandPacket;
import dev.criticality.reactor.ReactorControllerBlockEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Launcher;

/**
 * The client jobs, through the stand-in client joined in process (its own JVM: the launcher boots
 * once, and here with the client). Each job has its own site far from the others.
 */
class ClientJobsTest {
    /**
     * GLFW key code of the Escape key.
     */
    private static final int ESCAPE = 256;
    /**
     * Set once in join and shared by every test; each test uses its own coordinates so sites do
     * not overlap.
     */
    private static MinecraftServer server;
    private static ServerLevel level;

    @BeforeAll
    static void join() {
        // true boots with the client joined, so Client calls work in every test.
        server = Launcher.boot(true);
        level = server.overworld();
    }

    @AfterEach
    void closeScreen() {
        // Escape closes whatever screen a test left open, so openAt and useItem in the next test
        // act on the world rather than on a screen.
        if (Client.screen() != null) Client.key(ESCAPE);
    }

    private static BlockPos controller(String blueprint, BlockPos anchor) {
        // The controller's blueprint-relative position is mapped through the origin that the
        // anchor gives when the blueprint faces north.
        Blueprint bp = Blueprints.byId(blueprint);
        return Blueprint.toWorld(bp.controller(), bp.origin(anchor, Direction.NORTH), Direction.NORTH);
    }

    private static BlockPos build(String blueprint, BlockPos anchor) {
        // Always builds facing north and fuelled, the same facing controller assumes; building
        // with another facing would make the returned position miss the controller.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(),
                "criticality build " + blueprint + " " + anchor.getX() + " " + anchor.getY() + " " + anchor.getZ()
                        + " north fuelled");
        return controller(blueprint, anchor);
    }

    /** The player stands on {@code pos}, uses it and lets the screen open. */
    private static void openAt(BlockPos pos) {
        // The player stands on top of the block's centre, facing yaw 0 and pitch 0, and waits
        // twenty ticks before the use and two after it so the screen can open.
        Client.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, 0, 0);
        Client.run(20);
        Client.useBlock(pos);
        Client.run(2);
    }

    /** Clicks the button labelled {@code label} on the open screen. */
    private static void press(String label) {
        // Takes the first string in the next frame whose text equals the label and clicks 2 pixels
        // inside its top-left corner; click reports whether the screen consumed it.
        GuiGraphics.Text button = Client.frame().strings().stream().filter(t -> t.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " drawn"));
        assertTrue(Client.click(button.x() + 2, button.y() + 2), label + " not taken");
    }

    /** Puts {@code item} in the player's hotbar (as /give would) and selects it. */
    private static void hold(Item item) {
        Inventory inventory = Client.player().getInventory();
        int slot = -1;
        // Searches only the hotbar's selectable slots in the client's inventory for an existing
        // stack.
        for (int i = 0; i < Inventory.getSelectionSize() && slot < 0; i++) {
            if (inventory.getItem(i).is(item)) slot = i;
        }
        if (slot < 0) {
            // Absent from the hotbar, the stack is put into the server player's first free slot,
            // and that index is the one selected.
            slot = Client.serverPlayer().getInventory().getFreeSlot();
            Client.serverPlayer().getInventory().setItem(slot, new ItemStack(item));
        }
        inventory.selected = slot;
        // The selection is made on the client, and sync runs after it, before the test uses the
        // item.
        Client.sync();
    }

    /** Vertices written by the renderers in one frame. */
    private static int frameVertices() {
        MultiBufferSource.BufferSource buffers = Client.minecraft().renderBuffers().bufferSource();
        // endedVertices grows with each batch ended, so the difference across one frame is what
        // that frame drew, and zero means nothing was rendered.
        int before = buffers.endedVertices();
        Client.frame();
        return buffers.endedVertices() - before;
    }

    @Test
    void reactorScreenShowsTheReadoutAndItsScramTripsTheReactor() {
        // The PWR built at the origin; each label of the readout must be among the drawn texts.
        BlockPos at = build("pwr", new BlockPos(0, 64, 0));
        openAt(at);
        assertInstanceOf(ReactorScreen.class, Client.screen());
        List<String> drawn = Client.frame().texts();
        for (String text : List.of("PWR Controller", "Subcritical", "Power", "Reactivity", "Pressure", "SCRAM")) {
            assertTrue(drawn.contains(text), text + " not drawn in " + drawn);
        }

        press("SCRAM");
        // Three ticks let the command reach the server; the trip is then checked on the server's
        // block entity and the reason read back from the client's screen.
        Client.run(3);
        ReactorControllerBlockEntity reactor = (ReactorControllerBlockEntity) level.getBlockEntity(at);
        assertTrue(reactor.core().tripped(), "the reactor on the server did not trip");
        assertTrue(Client.frame().texts().contains("Tripped: Manual SCRAM"));
    }

    @Test
    void aReactorCommandCountsOnlyFromThatReactorsOpenMenu() {
        BlockPos at = build("pwr", new BlockPos(0, 64, 400));
        BlockPos other = build("pwr", new BlockPos(0, 64, 800));
        // A SCRAM aimed at the first reactor is sent twice: once with no menu open and once with
        // the second reactor's menu open.
        ReactorCommandPacket scram = new ReactorCommandPacket(at, ReactorControllerBlockEntity.COMMAND_SCRAM, 0, 0);
        Network.sendToServer(scram); // no menu open
        Client.run(3);
        openAt(other);
        assertInstanceOf(ReactorScreen.class, Client.screen());
        Network.sendToServer(scram); // the other reactor's menu open
        Client.run(3);
        // Neither send trips it, and the second reactor, whose menu was open, does not trip
        // either, so the command is not applied to whatever reactor is open.
        assertFalse(((ReactorControllerBlockEntity) level.getBlockEntity(at)).core().tripped());
        assertFalse(((ReactorControllerBlockEntity) level.getBlockEntity(other)).core().tripped());
    }

    @Test
    void manualItemOpensTheManualOnItsChapters() throws Exception {
        Client.moveTo(300.5, 64, 0.5, 0, 0);
        hold(ModTools.OPERATORS_MANUAL.get()); // the copy given at the first login
        Client.useItem();
        assertInstanceOf(ManualScreen.class, Client.screen());
        List<String> drawn = Client.frame().texts();
        JsonObject manual;
        // The chapter titles come from the manual's own English resource, so a chapter added there
        // must also show on the screen.
        try (Reader in = new InputStreamReader(ClientJobsTest.class.getResourceAsStream(
                "/assets/criticality/guide/en_us/manual.json"), StandardCharsets.UTF_8)) {
            manual = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Guards the loop below: with no chapters it would pass without checking anything.
        assertTrue(manual.getAsJsonArray("chapters").size() > 0);
        for (JsonElement chapter : manual.getAsJsonArray("chapters")) {
            String title = chapter.getAsJsonObject().get("title").getAsString();
            assertTrue(drawn.contains(title), "chapter " + title + " not listed in " + drawn);
        }
    }

    @Test
    void gogglesShowTheTankLookedAt() {
        BlockPos tank = new BlockPos(600, 64, 3);
        // Flag 3 notifies neighbours and sends the change to clients, so the client sees the tank
        // at once.
        level.setBlock(tank, ModMachines.FLUID_TANK.get().defaultBlockState(), 3);
        ((FluidTankBlockEntity) level.getBlockEntity(tank)).tank().fill(Fluids.WATER, 8000, false);
        // The player stands at z 0.5, looking at the tank 2.5 blocks away at z 3, without goggles;
        // no drawn text may mention water yet.
        Client.moveTo(600.5, 64, 0.5, 0, 0);
        Client.lookAt(tank);
        Client.run(2);
        assertTrue(Client.frame().texts().stream().noneMatch(t -> t.contains("Water")), "shown without goggles");

        hold(ModTools.INSPECTION_GOGGLES.get());
        Client.useItem(); // puts them on
        Client.run(20);
        List<String> hud = Client.frame().texts();
        // With goggles worn, the HUD must name the tank and read its 8,000 mB of water against its
        // 16,000 mB capacity.
        for (String text : List.of("Fluid Tank", "Water", "8,000 / 16,000 mB")) {
            assertTrue(hud.stream().anyMatch(t -> t.contains(text)), text + " not on the HUD " + hud);
        }
    }

    @Test
    void shiftClickOnTheScreenMovesCoalIntoTheBoiler() {
        BlockPos at = new BlockPos(1000, 64, 0);
        level.setBlock(at, ModMachines.COMBUSTION_BOILER.get().defaultBlockState(), 3);
        openAt(at);
        hold(Items.COAL);
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Client.screen();
        // The menu includes the player's slots, so the coal put into the hotbar by hold is found
        // among them.
        Slot coal = screen.getMenu().slots.stream().filter(s -> s.getItem().is(Items.COAL)).findFirst().orElseThrow();
        // A slot's x and y are its top-left corner relative to the screen's GUI origin; adding 8
        // clicks the centre of the 16-pixel slot.
        Client.shiftClick(screen.getGuiLeft() + coal.x + 8, screen.getGuiTop() + coal.y + 8);
        assertTrue(((CombustionBoilerBlockEntity) level.getBlockEntity(at)).fuel().stack(0).is(Items.COAL),
                "the coal did not reach the boiler");
    }

    @Test
    void aBurningBoilerPlaysItsLoop() {
        BlockPos at = new BlockPos(900, 64, 0);
        level.setBlock(at, ModMachines.COMBUSTION_BOILER.get().defaultBlockState(), 3);
        CombustionBoilerBlockEntity boiler = (CombustionBoilerBlockEntity) level.getBlockEntity(at);
        // Water and eight coal give the boiler what it needs to burn; the player stands three
        // blocks east to hear it.
        boiler.water().set(Fluids.WATER, 8000);
        boiler.fuel().set(0, new ItemStack(Items.COAL, 8));
        Client.moveTo(903.5, 64, 0.5, 0, 0);
        ResourceLocation burn = ResourceLocation.fromNamespaceAndPath("criticality", "machine.boiler_burn");
        boolean heard = false;
        // Polls each tick for up to 100 ticks until a looping sound with the boiler's burn id is
        // playing.
        for (int tick = 0; tick < 100 && !heard; tick++) {
            Client.run(1);
            heard = Client.minecraft().getSoundManager().playing().stream()
                    .anyMatch(s -> s.getLocation().equals(burn) && s.isLooping());
        }
        assertTrue(heard, "no fire loop among " + Client.minecraft().getSoundManager().playing());
        // Twenty more ticks, then the loop's volume must be above 0.3, so it must have grown since
        // it started.
        Client.run(20);
        SoundInstance loop = Client.minecraft().getSoundManager().playing().stream()
                .filter(s -> s.getLocation().equals(burn)).findFirst().orElseThrow();
        assertTrue(loop.getVolume() > 0.3f, "the loop did not fade in: " + loop.getVolume());
    }

    @Test
    void eachBlockEntityRendererDrawsItsBlockEntity() {
        Set<BlockEntityType<?>> drawn = new HashSet<>();
        int x = 1200;
        // x starts at 1200 and grows by 200 before each use, so these four sit at x 1400, 1600,
        // 1800 and 2000, the turbine at 2200 and the TRIGA at 2400.
        for (String id : List.of("fluid_tank", "radiator_fan", "solar_tracker", "heliostat")) {
            BlockPos at = new BlockPos(x += 200, 64, 0);
            level.setBlock(at, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("criticality", id))
                    .defaultBlockState(), 3);
            BlockEntity be = level.getBlockEntity(at);
            // Only the tank is given contents, 8000 mB of water, before it is drawn.
            if (be instanceof FluidTankBlockEntity tank) tank.tank().fill(Fluids.WATER, 8000, false);
            // Standing 3.5 blocks south at head height 65 with yaw 180 (facing north, toward
            // negative z) and pitch 20 looking down puts the block in view.
            Client.moveTo(at.getX() + 0.5, 65, at.getZ() + 3.5, 180, 20);
            Client.run(5);
            assertTrue(frameVertices() > 0, id + " drew nothing");
            drawn.add(be.getType());
        }
        BlockPos turbine = build("small_turbine", new BlockPos(x += 200, 64, 0));
        Client.moveTo(turbine.getX() + 0.5, 66, turbine.getZ() + 0.5, 0, 0);
        Client.run(5);
        assertTrue(frameVertices() > 0, "the turbine drew nothing");
        drawn.add(level.getBlockEntity(turbine).getType());

        // The TRIGA glows once it makes power: the operator holds it just critical, then pulses it.
        BlockPos triga = build("triga", new BlockPos(x += 200, 64, 0));
        openAt(triga);
        // Checked right after the screen opens, before any operator input: a shut-down TRIGA must
        // draw no vertices.
        assertEquals(0, frameVertices(), "glow from a shut-down TRIGA");
        press("Manual"); // to automatic
        // Runs twenty ticks at a time, at most 150 times, until the screen reads Supercritical,
        // before pulsing.
        for (int tick = 0; tick < 3000 && !Client.frame().texts().contains("Supercritical"); tick += 20) Client.run(20);
        press("Pulse");
        Client.run(3);
        assertTrue(frameVertices() > 0, "no Cherenkov glow from the pulsed TRIGA");
        drawn.add(level.getBlockEntity(triga).getType());

        // Every registered block entity renderer must be among the types drawn above, so a new
        // renderer fails here until it gets a case.
        assertEquals(BlockEntityRenderers.all().keySet(), drawn, "renderers registered and drawn");
    }
}
