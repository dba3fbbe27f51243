// Stand-in for Minecraft's BlockEntityRenderers (no rendering here): the providers registered per block-entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type,
            BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The provider registered for {@code type}, or null. */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRendererProvider<T> provider(BlockEntityType<T> type) {
        // The game's class has no lookup like this; it only registers providers and builds every
        // renderer from a context.
        return (BlockEntityRendererProvider<T>) PROVIDERS.get(type);
    }

    public static Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> all() {
        return Collections.unmodifiableMap(PROVIDERS);
    }
}
