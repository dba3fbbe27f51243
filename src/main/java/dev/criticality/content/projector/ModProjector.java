/*
 * Declares the blueprint projector block, its block entity type and its menu type as static
 * registry entries. They are created when the class initialises, so calling the empty bootstrap is
 * enough to run all three registrations, with the block first because the block entity type refers
 * to it.
 */
package dev.criticality.content.projector;

import dev.criticality.platform.Menus;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class ModProjector {
    /**
     * A metal block with hardness 2.5, blast resistance 6.0 and light level 7 in every state,
     * dropping only when mined with the correct tool.
     */
    public static final RegEntry<BlueprintProjectorBlock> BLUEPRINT_PROJECTOR = ModBlocks.withItem("blueprint_projector",
            () -> new BlueprintProjectorBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.METAL)
                    .requiresCorrectToolForDrops()
                    .strength(2.5F, 6.0F)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> 7)));

    public static final RegEntry<BlockEntityType<BlueprintProjectorBlockEntity>> BLUEPRINT_PROJECTOR_TYPE =
            ModBlockEntities.register("blueprint_projector", BlueprintProjectorBlockEntity::new,
                    BLUEPRINT_PROJECTOR);

    public static final RegEntry<MenuType<BlueprintProjectorMenu>> MENU =
            Menus.register("blueprint_projector", BlueprintProjectorMenu::new);

    private ModProjector() {
    }

    public static void bootstrap() {
    }
}
