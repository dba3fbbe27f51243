package dev.criticality.content.transport;

import dev.criticality.platform.BaseBlockEntity;
import dev.criticality.transfer.CapabilityHost;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A segment of a transport network. Carries connection state per face and
 * delegates the flow to its {@link TransportNetwork}, which is shared by all
 * connected segments of the same kind.
 */
public abstract class TransportBlockEntity extends BaseBlockEntity implements CapabilityHost
{
    @Nullable
    private TransportNetwork network;

    protected TransportBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state)
    {
        super(type, pos, state);
    }

    /** The network instance this segment joins. */
    protected abstract TransportNetwork createNetwork();

    /** Whether another segment of the same kind may merge into this one's network. */
    protected abstract boolean sameKind(BlockEntity other);

    /** Right-click handler; subclasses may cycle mode/visibility. */
    public void toggleMode(Direction face, Player player)
    {
    }

    public boolean isConnected(Direction direction)
    {
        return getBlockState().getValue(TransportBlock.CONNECTIONS.get(direction));
    }

    public void serverTick()
    {
        // Every 40 game ticks (two seconds at 20 ticks per second) connections are recomputed even
        // without a neighbour update.
        if (level.getGameTime() % 40L == 0L)
        {
            // Self-heal connections in case a neighbour changed silently.
            refreshConnections();
        }
        // Every member calls this each tick, but tickOnce lets the shared network run only once
        // per game tick.
        network().tickOnce(level);
    }

    /** The network for this segment, rebuilding it if stale. */
    public TransportNetwork network()
    {
        // A null or invalidated network is rebuilt lazily here, so invalidation itself never
        // rebuilds.
        if (network == null || !network.isValid())
        {
            rebuild();
        }
        return network;
    }

    void assign(TransportNetwork network)
    {
        this.network = network;
    }

    @Nullable
    protected TransportNetwork validNetwork()
    {
        return network != null && network.isValid() ? network : null;
    }

    /**
     * Collects the connected component of this segment (BFS across mutual
     * connections, crossing into connected networks to merge them) and adopts
     * it into a fresh aggregate network.
     */
    private void rebuild()
    {
        // A new network each rebuild; every member reached is reassigned to it by adopt, and their
        // old networks are invalidated below so their pooled content is handed back before the
        // fresh one collects it.
        TransportNetwork fresh = createNetwork();

        Set<BlockPos> seen = new HashSet<>();
        Deque<TransportBlockEntity> queue = new ArrayDeque<>();
        List<TransportBlockEntity> members = new ArrayList<>();

        queue.add(this);
        // Positions are marked seen when queued, not when polled, so a segment reachable along two
        // paths joins the queue only once.
        seen.add(worldPosition);

        while (!queue.isEmpty())
        {
            TransportBlockEntity member = queue.poll();
            members.add(member);

            // Retire the member's old network so it stops ticking.
            if (member.network != null && member.network != fresh && member.network.isValid())
            {
                member.network.invalidate();
            }

            for (Direction direction : Direction.values())
            {
                if (!member.isConnected(direction))
                {
                    continue;
                }
                BlockPos next = member.worldPosition.relative(direction);
                // Unloaded neighbours are skipped rather than loaded, so a network spanning an
                // unloaded chunk is split at its boundary.
                if (seen.contains(next) || !level.isLoaded(next))
                {
                    continue;
                }
                BlockEntity neighbour = level.getBlockEntity(next);

                // Only merge live segments of the same kind that connect back.
                if (neighbour instanceof TransportBlockEntity other
                        && sameKind(other)
                        && !other.isRemoved()
                        && other.isConnected(direction.getOpposite()))
                {
                    seen.add(next);
                    queue.add(other);
                }
            }
        }

        // adopt runs after the search, so endpoints are computed against the complete member set.
        fresh.adopt(level, members);
    }

    /** Recomputes per-face connections; a change invalidates the network. */
    private void refreshConnections()
    {
        BlockState state = getBlockState();

        if (state.getBlock() instanceof TransportBlock block)
        {
            BlockState updated = block.withConnections(state, level, worldPosition);

            // withConnections is compared by reference; the world is written and the network
            // invalidated only when it returns a different state.
            if (updated != state)
            {
                // Flag 3 is the usual combination of block-update and client-sync flags.
                level.setBlock(worldPosition, updated, 3);
                invalidateNetwork();
            }
        }
    }

    public void neighbourChanged()
    {
        invalidateNetwork();
    }

    protected void invalidateNetwork()
    {
        if (network != null)
        {
            network.invalidate();
        }
    }

    @Override
    public void setRemoved()
    {
        super.setRemoved();
        // Invalidating on removal returns pooled content to members before this segment is gone
        // from the network.
        invalidateNetwork();
    }

    @Override
    public void clearRemoved()
    {
        super.clearRemoved();
        // Rebuild lazily on next access.
        network = null;
    }
}
