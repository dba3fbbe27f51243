/*
 * Registers the copper cable with a 2000 per-tick energy rate and the steel pipe with a 1000 mB
 * per-tick fluid rate, each with a block item, and registers a block entity type tied to each
 * block. Both blocks share strength and no-occlusion settings and differ in sound and map colour.
 */
package dev.criticality.content.transport;

import dev.criticality.registry.ModBlockEntities;
import dev.criticality.registry.ModBlocks;
import dev.criticality.registry.RegEntry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** Registers the copper cable and the steel pipe with their block entity types. */
public final class ModTransport {
    private ModTransport() {}

    /**
     * A fresh builder is made on each call, so the sound and colour chained onto one block do not
     * carry over to the other.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(1.0f, 3.0f)
                .noOcclusion();
    }

    public static final RegEntry<CableBlock> COPPER_CABLE = ModBlocks.withItem("copper_cable",
            () -> new CableBlock(ModTransport.properties().sound(SoundType.WOOL).mapColor(MapColor.COLOR_BLACK),
                    2000L));

    /**
     * A rate of 1000 gives each pipe network a 2000 mB tank.
     */
    public static final RegEntry<FluidPipeBlock> STEEL_PIPE = ModBlocks.withItem("steel_pipe",
            () -> new FluidPipeBlock(ModTransport.properties().sound(SoundType.METAL).mapColor(MapColor.METAL),
                    1000));

    /**
     * CableBlockEntity's constructor always uses this type, and FluidPipeBlockEntity's uses
     * STEEL_PIPE_TYPE.
     */
    public static final RegEntry<BlockEntityType<CableBlockEntity>> COPPER_CABLE_TYPE = ModBlockEntities.register(
            "copper_cable", CableBlockEntity::new, COPPER_CABLE);

    public static final RegEntry<BlockEntityType<FluidPipeBlockEntity>> STEEL_PIPE_TYPE = ModBlockEntities.register(
            "steel_pipe", FluidPipeBlockEntity::new, STEEL_PIPE);

    /** Forces class init. */
    public static void bootstrap() {}
}
