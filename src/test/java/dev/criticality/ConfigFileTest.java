package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.criticality.content.power.ModPower;
import dev.criticality.content.power.RtgBlockEntity;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** The common config file: a value written in config/criticality-common.toml reaches the code. */
class ConfigFileTest {

    /** Something to run while the config file has been edited. */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Runs {@code body} with {@code line} replaced by {@code replacement} in the common config file and
     * the file loaded again (as the host reloads an edited file); then puts the file back and reloads.
     */
    static void withConfigLine(String line, String replacement, Body body) throws Exception {
        // The container's first config is taken to be the common one.
        ModConfig config = Launcher.container().getConfigs().get(0);
        Path file = FMLPaths.CONFIGDIR.get().resolve(config.getFileName());
        String text = Files.readString(file);
        // Fails loudly rather than letting replace change nothing and the test run on the default
        // value.
        if (!text.contains(line)) throw new AssertionError(file + " has no line " + line);
        try {
            Files.writeString(file, text.replace(line, replacement));
            // Reloading the spec makes the edited values reach the code.
            config.getSpec().load(file);
            body.run();
        } finally {
            // Restores and reloads even when the body fails, so later tests see the default value.
            Files.writeString(file, text);
            config.getSpec().load(file);
        }
    }

    @Test
    void joulesPerFeFromTheFileSetsAGeneratorsOutput() throws Exception {
        MinecraftServer server = Launcher.boot(false);
        ServerLevel level = server.overworld();
        BlockPos at = new BlockPos(6100, 70, 6000);
        withConfigLine("joulesPerFe = 50.0", "joulesPerFe = 25.0", () -> {
            level.setBlockAndUpdate(at, ModPower.RTG.get().defaultBlockState());
            try {
                RtgBlockEntity rtg = (RtgBlockEntity) level.getBlockEntity(at);
                rtg.fuelSlots().set(0, new ItemStack(ModPower.STRONTIUM_HEAT_SOURCE.get()));
                // 100 ticks at 6 FE is 600 FE; the 6 FE tolerance allows one tick either way.
                for (int i = 0; i < 100; i++) server.tickServer();
                // A fresh strontium source gives 3 kW, 150 J a tick: 6 FE a tick at 25 J/FE (3 at the default 50).
                assertEquals(600, rtg.energy().stored(), 6);
            } finally {
                // Removed while the edited value is still loaded, before the file is put back.
                level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
            }
        });
    }
}
