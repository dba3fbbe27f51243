/*
 * Places a combustion boiler holding five coal, breaks it with drops on, and checks the item
 * entities that land nearby.
 */
package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.criticality.content.machine.ModMachines;
import dev.criticality.content.machine.boiler.CombustionBoilerBlockEntity;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import standin.Launcher;

/** A machine broken in the world drops itself and what it held. */
class MachineBlockTest {

    @Test
    void aBrokenMachineDropsItsContents() {
        ServerLevel level = Launcher.boot(false).overworld();
        BlockPos pos = new BlockPos(8000, 70, 8000);
        level.setBlockAndUpdate(pos, ModMachines.COMBUSTION_BOILER.get().defaultBlockState());
        ((CombustionBoilerBlockEntity) level.getBlockEntity(pos)).fuel().set(0, new ItemStack(Items.COAL, 5));

        // true makes the level drop items as a player's break would.
        level.destroyBlock(pos, true);

        // Item entities within two blocks of the boiler are summed by item, so split stacks of the
        // same item count together: 5 coal and 1 boiler exactly.
        Map<Item, Integer> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).stream()
                .collect(Collectors.toMap(e -> e.getItem().getItem(), e -> e.getItem().getCount(), Integer::sum));
        assertEquals(Map.of(Items.COAL, 5, ModMachines.COMBUSTION_BOILER.get().asItem(), 1), dropped);
        // The drops are removed afterwards so they do not show up in later counts near this
        // position.
        level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).forEach(ItemEntity::discard);
    }
}
