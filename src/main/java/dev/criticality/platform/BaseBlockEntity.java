package dev.criticality.platform;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The common superclass for all Criticality block entities. Persistence moves
 * through {@link DataContext}.
 */
public abstract class BaseBlockEntity extends BlockEntity
{
    protected BaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    /**
     * Reads persistent and synchronised state from NBT.
     */
    protected abstract void readData(CompoundTag tag, DataContext ctx);

    /**
     * Writes persistent and synchronised state to NBT.
     */
    protected abstract void writeData(CompoundTag tag, DataContext ctx);

    /**
     * Writes only the state that is sent to clients. Defaults to
     * {@link #writeData} and is overridden when persistence is a superset.
     */
    protected void writeSync(CompoundTag tag, DataContext ctx)
    {
        this.writeData(tag, ctx);
    }

    /**
     * Reads state sent to clients. Mirrors writeSync.
     */
    protected void readSync(CompoundTag tag, DataContext ctx)
    {
        this.readData(tag, ctx);
    }

    /**
     * Pushes the current state to players watching this block entity.
     */
    public void syncToClients()
    {
        // Updates are only sent from the server side; on the client or without a level this does
        // nothing.
        if (this.level != null && !this.level.isClientSide)
        {
            BlockState state = this.getBlockState();
            // Old and new state are the same because only block entity data changed, not the block
            // state.
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Tells cached capability lookups at this position to re-resolve.
     */
    public void invalidateCapabilityCache()
    {
        // A block entity not yet placed in a level has nothing to invalidate.
        if (this.level != null)
        {
            this.level.invalidateCapabilities(this.worldPosition);
        }
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        // The superclass reads first, then the subclass reads its own data through a fresh
        // context.
        super.loadAdditional(tag, registries);
        this.readData(tag, new DataContext(registries));
    }

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
    {
        super.saveAdditional(tag, registries);
        this.writeData(tag, new DataContext(registries));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries)
    {
        // Starts from an empty tag so only writeSync output is sent, not the full saved data.
        CompoundTag tag = new CompoundTag();
        this.writeSync(tag, new DataContext(registries));
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket()
    {
        // The packet is built from getUpdateTag, so it carries the writeSync output.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries)
    {
        // Both client entry points go through readSync so they mirror writeSync.
        this.readSync(tag, new DataContext(registries));
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries)
    {
        this.readSync(packet.getTag(), new DataContext(registries));
    }
}
