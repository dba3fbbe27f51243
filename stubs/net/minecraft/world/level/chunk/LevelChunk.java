// Stand-in for Minecraft's LevelChunk (the host is not available here): a view of one chunk column of the
// level, holding the block entities in it (the level keeps the blocks).
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntity> view = Collections.unmodifiableMap(blockEntities);

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return level;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return view;
    }

    public BlockState getBlockState(BlockPos at) {
        return level.getBlockState(at);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos at) {
        return blockEntities.get(at);
    }

    /** Kept in step by the level when block entities come and go. */
    public void putBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    public void dropBlockEntity(BlockPos at) {
        blockEntities.remove(at);
    }
}
