// Stand-in for Minecraft's LevelChunk (the host is not available here): a view of one chunk column of the
// level, holding the block entities in it (the level keeps the blocks).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> view = Collections.unmodifiableMap(blockEntities);

    /**
     * Read-only here, unlike Minecraft's mutable map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return view;
    }

    /** Kept in step by the level when block entities come and go. */
    public void putBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    public void dropBlockEntity(BlockPos at) {
        blockEntities.remove(at);
    }
}
