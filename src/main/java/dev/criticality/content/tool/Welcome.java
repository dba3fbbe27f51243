/*
 * Gives a player one operator's manual at login when the config allows it and Platform.firstTime
 * returns true for the GIVEN key.
 */
package dev.criticality.content.tool;

import dev.criticality.config.CriticalityConfig;
import dev.criticality.platform.Platform;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Gives each player the operator's manual on their first login. */
public final class Welcome {
    private static final String GIVEN = "criticality_manual_given";

    private Welcome() { }

    public static void onLogin(ServerPlayer player) {
        if (!CriticalityConfig.MANUAL_ON_FIRST_JOIN.getAsBoolean() || !Platform.firstTime(player, GIVEN)) {
            return;
        }
        ItemStack manual = new ItemStack(ModTools.OPERATORS_MANUAL.get());
        // add returns false when the manual doesn't fit in the inventory, and then it is dropped
        // into the world at the player instead.
        if (!player.getInventory().add(manual)) {
            player.drop(manual, false);
        }
    }
}
