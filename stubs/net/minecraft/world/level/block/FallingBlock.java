// Stand-in for Minecraft's FallingBlock (the host is not available here): only the type is used (blocks that
// would fall into an opened shaft); the stand-in does not simulate falling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
