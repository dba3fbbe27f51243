package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.radiation.ModRadiation;
import dev.criticality.radiation.Radiation;
import dev.criticality.registry.ModSounds;
import dev.criticality.util.Format;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** Radiation on players, the meters and irradiated ground, through the server's ticks. */
class RadiationJobsTest {
    /**
     * JUnit makes a new instance for each test method, so these fields, and the lists of what to
     * undo, belong to one test.
     */
    private final MinecraftServer server = Launcher.boot(false);
    private final ServerLevel level = server.overworld();
    private final List<BlockPos> placed = new ArrayList<>();
    private final List<ServerPlayer> joined = new ArrayList<>();

    /**
     * Removes the players and blocks this test added, so none of them outlives it.
     */
    @AfterEach
    void leaveNoTrace() {
        for (ServerPlayer player : joined) {
            // Players the test already logged out, like the exposed one in the shielding test, are
            // skipped.
            if (server.getPlayerList().getPlayers().contains(player)) server.getPlayerList().remove(player);
        }
        for (BlockPos pos : placed) level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    private void place(BlockPos pos, Block block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        placed.add(pos);
    }

    /** A player logs in and stands with its eyes at (x, eyeY, z). */
    private ServerPlayer join(String name, double x, double eyeY, double z) {
        ServerPlayer player = new ServerPlayer(server, level, name);
        server.getPlayerList().placeNewPlayer(player);
        joined.add(player);
        // moveTo takes the feet position: with eyes at 70.5 and an eye height of 1.62, the feet
        // stand at 68.88.
        player.moveTo(x, eyeY - player.getEyeHeight(), z, 0f, 0f);
        return player;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    private static String lastMessage(ServerPlayer player) {
        // Throws if the player has been sent no message yet.
        return player.messages().get(player.messages().size() - 1).getString();
    }

    @Test
    void coriumDosesPlayersLessBehindShielding() throws Exception {
        // Each test works at its own x (7000, 7100, 7200), away from the other tests' sources.
        BlockPos corium = new BlockPos(7000, 70, 7000);
        place(corium, ModIndustrial.CORIUM.get());
        // The concrete fills x 6999 to 6996, between the corium's centre at 7000.5 and the
        // shielded player at 6995.5.
        for (int i = 1; i <= 4; i++) place(corium.west(i), ModIndustrial.REINFORCED_CONCRETE.get());
        // Level with the corium: one 4 m off in the open, one 5 m off behind four blocks of concrete.
        ServerPlayer open = join("Exposed", 7004.5, 70.5, 7000.5);
        ServerPlayer behind = join("Shielded", 6995.5, 70.5, 7000.5);
        // 200 ticks are ten seconds of server time.
        tick(200);
        // In the open the dose is lethal within a second: slowness II and wither IV.
        assertEquals(3, open.getEffect(MobEffects.WITHER).getAmplifier());
        assertEquals(1, open.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // Behind the shielding ten seconds give radiation sickness: hunger and weakness, no wither.
        assertTrue(behind.hasEffect(MobEffects.HUNGER) && behind.hasEffect(MobEffects.WEAKNESS));
        assertFalse(behind.hasEffect(MobEffects.WITHER));
        // Shielding cuts the dose by more than a factor of 1000, though the shielded player stands
        // only 1 m farther off.
        assertTrue(Radiation.dose(behind) < Radiation.dose(open) / 1000);

        // Logging out forgets the measured rate: the meters fall back to the background.
        assertTrue(Radiation.rate(open) > 1);
        server.getPlayerList().remove(open);
        // 1.0e-7 is the background rate the meters report once the player is gone.
        assertEquals(1.0e-7, Radiation.rate(open));

        // With radiation.enabled off nothing is taken, though the field is still measured.
        ConfigFileTest.withConfigLine("enabled = true", "enabled = false", () -> {
            ServerPlayer spared = join("Spared", 7004.5, 70.5, 7000.5);
            tick(40);
            assertEquals(0.0, Radiation.dose(spared));
            assertTrue(spared.getActiveEffects().isEmpty());
            assertTrue(Radiation.rate(spared) > 1);
        });
    }

    @Test
    void theCounterClicksAndTheDosimeterReads() {
        BlockPos corium = new BlockPos(7100, 70, 7000);
        place(corium, ModIndustrial.CORIUM.get());
        ServerPlayer player = join("Surveyor", 7104.5, 70.5, 7000.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModRadiation.GEIGER_COUNTER.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModRadiation.DOSIMETER.get()));
        tick(40);
        String rate = Format.doseRate(Radiation.rate(player));
        // Held, the counter clicks at the player, every tick at this rate, and shows the rate on the action bar.
        assertTrue(level.playedSounds().stream().filter(s -> s.sound() == ModSounds.GEIGER_CLICK.get()
                && s.pos().equals(player.blockPosition())).count() >= 20);
        assertEquals("Radiation: " + rate, lastMessage(player));
        // Used, the dosimeter puts the dose taken, its stage and the rate in chat.
        player.getOffhandItem().use(level, player, InteractionHand.OFF_HAND);
        // Four metres from bare corium for two seconds already counts as the lethal stage.
        assertEquals("Dose: " + Format.dose(Radiation.dose(player)) + " (lethal), now " + rate, lastMessage(player));
    }

    @Test
    void irradiatedGroundDosesWhoStandsInOrOnItAndDecaysToDirt() {
        BlockPos corner = new BlockPos(7200, 70, 7000);
        // 16 by 16, so 256 blocks that can decay.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) place(corner.offset(x, 0, z), ModIndustrial.IRRADIATED_GROUND.get());
        }
        // A creative player is spared the field's dose, so only the ground it stands in doses it.
        ServerPlayer player = join("Wader", 7200.5, 70 + 1.62, 7000.5);
        player.setGameMode(GameType.CREATIVE);
        // One standing on top of it is dosed as well.
        ServerPlayer walker = join("Walker", 7208.5, 71 + 1.62, 7008.5);
        walker.setGameMode(GameType.CREATIVE);
        tick(20);
        assertTrue(player.hasEffect(MobEffects.WITHER) && player.hasEffect(MobEffects.CONFUSION)
                && player.hasEffect(MobEffects.WEAKNESS));
        assertTrue(Radiation.dose(player) > 0);
        assertTrue(walker.hasEffect(MobEffects.WITHER) && Radiation.dose(walker) > 0);

        // Random ticks turn it back to dirt, one block at a time (1 in 24 random ticks).
        int ticks = 0;
        // Stops at the first block that changes; the 10,000-tick cap keeps a broken decay from
        // hanging the test.
        while (placed.stream().allMatch(p -> level.getBlockState(p).is(ModIndustrial.IRRADIATED_GROUND.get()))) {
            assertTrue(++ticks < 10_000, "no irradiated ground decayed");
            server.tickServer();
        }
        // Whatever decayed must be dirt and nothing else.
        assertTrue(placed.stream().allMatch(p -> level.getBlockState(p).is(ModIndustrial.IRRADIATED_GROUND.get())
                || level.getBlockState(p).is(Blocks.DIRT)));
    }
}
