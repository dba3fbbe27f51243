package dev.criticality.content.cooling;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructurePortBlock;
import dev.criticality.platform.Menus;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The cooling tower's blocks, block entity, menu and blueprint.
 */
public final class ModCooling {

    /** The shell that makes up the tower's walls and floor. */
    public static final RegEntry<StructureBlock> SHELL = ModBlocks.withItem("cooling_tower_shell",
            () -> new StructureBlock(concrete()));

    /** The fill packing inside the tower. */
    public static final RegEntry<StructureBlock> FILL = ModBlocks.withItem("cooling_tower_fill",
            () -> new StructureBlock(concrete().sound(SoundType.WOOD),
                    "block.criticality.cooling_tower_fill.tooltip"));

    /** The roof: a non-occluding block that neither blocks view nor suffocates. */
    public static final RegEntry<StructureBlock> ELIMINATORS = ModBlocks.withItem("drift_eliminators",
            () -> new StructureBlock(concrete().noOcclusion().isViewBlocking((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false), "block.criticality.drift_eliminators.tooltip"));

    /**
     * The entity type is looked up lazily because CONTROLLER_TYPE is declared below.
     */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModBlocks.withItem("cooling_tower_controller",
            () -> new StructureControllerBlock(concrete(), () -> ModCooling.CONTROLLER_TYPE.get()));

    /**
     * Needs CONTROLLER, so it must stay declared after it.
     */
    public static final RegEntry<BlockEntityType<CoolingTowerBlockEntity>> CONTROLLER_TYPE = ModBlockEntities.register(
            "cooling_tower_controller", CoolingTowerBlockEntity::new, CONTROLLER);

    public static final RegEntry<MenuType<CoolingTowerMenu>> MENU = Menus.register("cooling_tower", CoolingTowerMenu::new);

    /**
     * 7 x 10 x 7: a shell around three layers of fill, roofed with drift eliminators.
     */
    public static final Blueprint BLUEPRINT = Blueprints.register(new Blueprint("cooling_tower", 7, 10, 7, layout -> {
        BlockState casing = SHELL.get().defaultBlockState();
        BlockState eliminator = ELIMINATORS.get().defaultBlockState();

        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 10; y++) {
                for (int z = 0; z < 7; z++) {
                    // Edge means on at least two outer faces, i.e. a structure edge or corner.
                    boolean edge = (x == 0 || x == 6 ? 1 : 0) + (y == 0 || y == 9 ? 1 : 0) + (z == 0 || z == 6 ? 1 : 0) > 1;
                    // The top layer's inner blocks and face centres become eliminators, matching
                    // the validate roof check.
                    if (y == 9 && !edge) {
                        layout.place(x, y, z, eliminator);
                    } else if (x == 0 || x == 6 || y == 0 || y == 9 || z == 0 || z == 6) {
                        layout.place(x, y, z, casing);
                    }
                }
            }
        }

        // Three layers of fill on the floor.
        for (int y = 1; y <= 3; y++) {
            // 5 × 5 × 3 gives 75 fill blocks resting on the floor.
            for (int x = 1; x <= 5; x++) {
                for (int z = 1; z <= 5; z++) {
                    layout.place(x, y, z, FILL.get().defaultBlockState());
                }
            }
        }

        // Two input ports on one side, the output port on the opposite side, and the controller
        // on a third.
        BlockState input = ModStructures.FLUID_PORT.get().defaultBlockState();
        // Placed after the shell so they replace shell blocks in the wall.
        layout.place(0, 5, 3, input);
        layout.place(0, 6, 3, input);
        // The only output port, which reaches the cold tank.
        layout.place(6, 5, 3, input.setValue(StructurePortBlock.OUTPUT, true));
        layout.place(3, 5, 0, CONTROLLER.get().defaultBlockState());
    }));

    private ModCooling() {
    }

    /**
     * A fresh Properties each call, so adding wood sound for fill leaves the others untouched.
     */
    private static BlockBehaviour.Properties concrete() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.TERRACOTTA_WHITE)
                .requiresCorrectToolForDrops().strength(3.0F, 9.0F).sound(SoundType.STONE);
    }

    public static void bootstrap() {
        // Calling this loads the class, which registers its entries.
    }
}
