// Stand-in for Minecraft's BlockEntityRendererProvider (no rendering here): makes a renderer from the render context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What renderers get to build themselves from; the mod's renderers take nothing from it. */
    class Context {
    }
}
