package dev.criticality.content.machine;

import dev.criticality.network.MenuDataPacket;
import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.platform.Network;
import dev.criticality.transfer.CapabilityHost;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A machine block entity: ticks on both sides and periodically sends its menu data to the
 * players that have its menu open.
 */
public abstract class MachineBlockEntity extends BaseBlockEntity implements CapabilityHost, MenuProvider {
    private int syncCountdown;

    protected MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Ticks the machine on either side; the server also pushes menu data on a countdown. */
    public final void tick() {
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            clientTick();
            return;
        }
        serverTick();
        // Pre-decrement: a fresh entity starts at zero, so it sends on its first server tick, then
        // every menuSyncInterval() ticks.
        if (--syncCountdown <= 0) {
            syncCountdown = menuSyncInterval();
            sendMenuData();
        }
    }

    /** Ticks between menu data pushes. */
    protected int menuSyncInterval() {
        // With 2, open menus get data on every other server tick.
        return 2;
    }

    protected abstract void serverTick();

    protected void clientTick() {}

    /** Writes only what open menus need. */
    public void writeMenuData(FriendlyByteBuf buf) {}

    /** Reads on the client; must mirror {@link #writeMenuData} exactly. */
    public void readMenuData(FriendlyByteBuf buf) {}

    /** Handles a menu command on the server. */
    public void command(ServerPlayer player, int command, int value) {}

    /** Drops the machine's contents. */
    public void dropContents() {}

    protected void dropStack(ItemStack stack) {
        if (level != null && !stack.isEmpty()) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                    worldPosition.getZ() + 0.5, stack);
        }
    }

    /** Switches only the block-state {@code active} property. */
    protected void setActive(boolean active) {
        BlockState state = getBlockState();
        // Blocks without the ACTIVE property are skipped, and setBlock runs only when the value
        // actually changes.
        if (level != null && state.hasProperty(MachineBlock.ACTIVE)
                && state.getValue(MachineBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(MachineBlock.ACTIVE, active), Block.UPDATE_ALL);
        }
    }

    public boolean isActive() {
        BlockState state = getBlockState();
        // Reads as inactive for blocks that lack the ACTIVE property.
        return state.hasProperty(MachineBlock.ACTIVE) && state.getValue(MachineBlock.ACTIVE);
    }

    private void sendMenuData() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // The payload is built lazily, at most once per send, and only when at least one player
        // has this machine's menu open.
        byte[] payload = null;
        for (ServerPlayer player : serverLevel.players()) {
            if (player.containerMenu instanceof MachineMenu<?> menu && menu.machine() == this) {
                if (payload == null) {
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    writeMenuData(buf);
                    // Copies the readable bytes out so the buffer can be released and the same
                    // array shared by every packet.
                    payload = new byte[buf.readableBytes()];
                    buf.readBytes(payload);
                    buf.release();
                }
                Network.sendToPlayer(player, new MenuDataPacket(worldPosition, payload));
            }
        }
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }
}
