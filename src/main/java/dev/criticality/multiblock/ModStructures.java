/*
 * Registers three port blocks, each with an item, built from shared properties and differing only
 * in their kind, then one block entity type bound to all three. The type's initializer reads the
 * three port entries, so they must stay declared above it; Java runs static initializers in source
 * order.
 */
package dev.criticality.multiblock;

import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The registered structure parts. */
public final class ModStructures {

    /**
     * The kind argument is the only difference between these three ports.
     */
    public static final RegEntry<StructurePortBlock> FLUID_PORT =
            ModBlocks.withItem("fluid_port", () -> new StructurePortBlock(
                    port(), StructurePortBlock.Kind.FLUID));
    public static final RegEntry<StructurePortBlock> ENERGY_PORT =
            ModBlocks.withItem("energy_port", () -> new StructurePortBlock(
                    port(), StructurePortBlock.Kind.ENERGY));
    public static final RegEntry<StructurePortBlock> ACCESS_PORT =
            ModBlocks.withItem("access_port", () -> new StructurePortBlock(
                    port(), StructurePortBlock.Kind.ITEM));

    /** One block entity type serves all three ports. */
    public static final RegEntry<BlockEntityType<StructurePortBlockEntity>> PORT_TYPE =
            ModBlockEntities.register("structure_port", StructurePortBlockEntity::new,
                    FLUID_PORT, ENERGY_PORT, ACCESS_PORT);

    private ModStructures() {}

    private static BlockBehaviour.Properties port() {
        // Hardness 3.5 to mine, blast resistance 6.0, dropping only with the correct tool.
        return BlockBehaviour.Properties.of().mapColor(MapColor.METAL)
                .requiresCorrectToolForDrops().strength(3.5F, 6.0F).sound(SoundType.METAL);
    }

    /**
     * An empty body still works: calling any static method loads the class, which runs every
     * registration above.
     */
    public static void bootstrap() {}
}
