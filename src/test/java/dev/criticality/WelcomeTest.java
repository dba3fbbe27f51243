package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.criticality.content.tool.ModTools;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The operator's manual handed over at a player's first login, through the host's login path. */
class WelcomeTest {

    /** A player logs in; returns how many manuals it then holds. */
    private static int manualsAfterLogin(MinecraftServer server, String name) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), name);
        server.getPlayerList().placeNewPlayer(player);
        int manuals = player.getInventory().countItem(ModTools.OPERATORS_MANUAL.get());
        server.getPlayerList().remove(player);
        return manuals;
    }

    @Test
    void firstLoginOnlyGivesTheManualWhileTheSwitchIsOn() throws Exception {
        MinecraftServer server = Launcher.boot(false);
        assertEquals(1, manualsAfterLogin(server, "Newcomer"));
        // The same name logging in again is not a first login, so nothing is handed over.
        assertEquals(0, manualsAfterLogin(server, "Newcomer"));

        // The admin turns players.manualOnFirstJoin off in the config file, and the host reloads it.
        ModConfig config = Launcher.container().getConfigs().get(0);
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        String text = Files.readString(file);
        try {
            // The literal line must appear in the file as written; if it does not, nothing changes
            // and the assertion below fails.
            Files.writeString(file, text.replace("manualOnFirstJoin = true", "manualOnFirstJoin = false"));
            config.getSpec().load(file);
            // A new name, so this would be a first login if the switch were on.
            assertEquals(0, manualsAfterLogin(server, "Stranger"));
        } finally {
            // Puts the file back and reloads it even when the assertion fails, so later tests see
            // the switch on.
            Files.writeString(file, text);
            config.getSpec().load(file);
        }
    }
}
