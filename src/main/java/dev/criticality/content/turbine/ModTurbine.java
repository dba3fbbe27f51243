/*
 * Registers the turbine's blocks, its controller block-entity type and its menu as static fields,
 * which the JVM initialises in textual order when the class is first used. Every block starts from
 * its own fresh copy of the shared casing properties, and some blocks adjust that copy further.
 * The controller block and its entity type refer to each other. The block reaches the type only
 * through a lambda, so the type can be registered later with the block already in hand.
 * bootstrap() then pulls in the blueprint class.
 */
package dev.criticality.content.turbine;

import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructureControllerBlock;
import dev.criticality.multiblock.StructureGlassBlock;
import dev.criticality.platform.Menus;
import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Registers the turbine multiblock: its casing blocks, the rotor internals,
 * generator components, the controller, the entity type and menu.
 */
public final class ModTurbine
{
    /** Casing block forming the turbine shell. */
    public static final RegEntry<StructureBlock> CASING = ModBlocks.withItem("turbine_casing",
            () -> new StructureBlock(casing()));

    /** Viewing window in the casing wall. */
    public static final RegEntry<StructureGlassBlock> GLASS = ModBlocks.withItem("turbine_glass",
            () -> new StructureGlassBlock(casing().noOcclusion()
                    .isViewBlocking((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isRedstoneConductor((state, level, pos) -> false)
                    .sound(net.minecraft.world.level.block.SoundType.GLASS)));

    /** The turbine's controller block. */
    public static final RegEntry<StructureControllerBlock> CONTROLLER = ModBlocks.withItem("turbine_controller",
            () -> new StructureControllerBlock(casing(), () -> ModTurbine.CONTROLLER_TYPE.get()));

    /** Rotor anchor at the base of the shaft. */
    public static final RegEntry<StructureBlock> BEARING = ModBlocks.withItem("rotor_bearing",
            () -> new StructureBlock(casing(), "block.criticality.rotor_bearing.tooltip"));

    /** Rotor shaft column along the turbine's vertical axis. */
    public static final RegEntry<RotorBlock> SHAFT = ModBlocks.withItem("rotor_shaft",
            () -> new RotorBlock(casing().noOcclusion(),
                    Block.box(5, 0, 5, 11, 16, 11), "block.criticality.rotor_shaft.tooltip"));

    /** Rotor blades mounted around the shaft. */
    public static final RegEntry<RotorBlock> BLADE = ModBlocks.withItem("rotor_blade",
            () -> new RotorBlock(casing().noOcclusion(),
                    Block.box(0, 7, 0, 16, 9, 16), "block.criticality.rotor_blade.tooltip"));

    /** Generator coil ringed around the shaft. */
    public static final RegEntry<StructureBlock> COIL = ModBlocks.withItem("generator_coil",
            () -> new StructureBlock(casing().sound(SoundType.COPPER), "block.criticality.generator_coil.tooltip"));

    /** Condenser tube bundle ringed around the upper shaft. */
    public static final RegEntry<StructureBlock> CONDENSER_TUBES = ModBlocks.withItem("condenser_tubes",
            () -> new StructureBlock(casing(), "block.criticality.condenser_tubes.tooltip"));

    /**
     * Must stay below CONTROLLER, because static fields initialise in order and this registration
     * is handed CONTROLLER; the controller's own supplier reads this field only when called, so
     * the cycle never sees a null.
     */
    public static final RegEntry<BlockEntityType<TurbineControllerBlockEntity>> CONTROLLER_TYPE =
            ModBlockEntities.register("turbine_controller", TurbineControllerBlockEntity::new, CONTROLLER);

    /**
     * The menu is registered by name and constructor reference alone, independent of the blocks
     * above.
     */
    public static final RegEntry<MenuType<TurbineMenu>> MENU = Menus.register("turbine", TurbineMenu::new);

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModTurbine()
    {
    }

    /**
     * Returns a new Properties object on each call, so chained tweaks such as noOcclusion() on
     * GLASS or the copper sound on COIL affect only that block and not the other casing-based
     * ones.
     */
    private static net.minecraft.world.level.block.state.BlockBehaviour.Properties casing()
    {
        // Hardness 4 and blast resistance 8, and drops only with the correct tool.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops()
                .strength(4.0F, 8.0F)
                .sound(SoundType.METAL);
    }

    /**
     * Calling this first initialises ModTurbine, which runs every registration above, and then the
     * call below does the same for the blueprints.
     */
    public static void bootstrap()
    {
        // The target method is empty; the call exists to force TurbineBlueprints' static
        // initialisers, which register SMALL and LARGE.
        TurbineBlueprints.bootstrap();
    }
}
