package dev.criticality.content.transport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * An aggregate shared by connected transport segments. The whole connected
 * component ticks as one: members hand their content to the network when
 * adopted, and get it back when the network is invalidated.
 */
public abstract class TransportNetwork
{
    /** A connection to the outside world on one end of the network. */
    public record Endpoint(TransportBlockEntity segment, Direction direction)
    {
        public BlockPos neighbour()
        {
            return segment.getBlockPos().relative(direction);
        }

        public Direction neighbourFace()
        {
            return direction.getOpposite();
        }
    }

    protected final List<TransportBlockEntity> members = new ArrayList<>();
    protected final List<Endpoint> endpoints = new ArrayList<>();

    /** Neighbours that received an insertion this tick; per-endpoint rate limit. */
    protected final Set<Long> insertedThisTick = new HashSet<>();

    private boolean valid = true;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first tickOnce always runs.
     */
    private long lastTick = Long.MIN_VALUE;

    /** Round-robin cursor rotated each tick to spread flow fairly. */
    protected int rotation;

    /** Set while members have changes that still need to be saved. */
    protected boolean contentsChanged;

    private long movedThisSecond;
    private double movedPerTick;

    /**
     * Adopts a set of member segments into this network. Endpoints are the
     * connections that leave the member set towards anything that is not a
     * transport segment of the same kind.
     */
    void adopt(Level level, List<TransportBlockEntity> segments)
    {
        // Positions are gathered first so a connection between two members is never counted as an
        // endpoint.
        Set<BlockPos> positions = new HashSet<>();

        for (TransportBlockEntity segment : segments)
        {
            positions.add(segment.getBlockPos());
        }

        for (TransportBlockEntity segment : segments)
        {
            members.add(segment);
            segment.assign(this);
            // assign precedes collectShare, so the segment already points at this network when its
            // content is taken.
            collectShare(segment);

            for (Direction direction : Direction.values())
            {
                BlockPos neighbour = segment.getBlockPos().relative(direction);

                if (!segment.isConnected(direction) || positions.contains(neighbour))
                {
                    continue;
                }
                // An unloaded neighbour is not looked up, which would load its chunk; it stays an
                // endpoint that the ticks skip until it loads.
                BlockEntity other = level.isLoaded(neighbour) ? level.getBlockEntity(neighbour) : null;

                // Any connected neighbour that is not a same-kind transport segment, including
                // empty space, becomes an endpoint; same-kind segments outside the member set are
                // not.
                if (!(other instanceof TransportBlockEntity transport) || !segment.sameKind(transport))
                {
                    endpoints.add(new Endpoint(segment, direction));
                }
            }
        }

        onAdopted();
    }

    /** Moves the content a segment holds into the aggregate. */
    protected abstract void collectShare(TransportBlockEntity segment);

    /** Hands pooled content back to the members. */
    protected abstract void distributeShares();

    /** The index of a member within this network. */
    protected int indexOf(TransportBlockEntity segment)
    {
        return members.indexOf(segment);
    }

    /** Called after membership and endpoints are complete. */
    protected void onAdopted()
    {
    }

    protected abstract void tick(Level level);

    /** Ticks the network at most once per game tick. */
    void tickOnce(Level level)
    {
        long time = level.getGameTime();

        // Several members tick the same network in one game tick; only the first call per game
        // time runs it.
        if (this.lastTick == time)
        {
            return;
        }
        this.lastTick = time;
        tick(level);

        if (time % 20L == 0L)
        {
            // Averaged every 20 ticks, e.g. 400 units moved over a second gives 20.0 per tick.
            this.movedPerTick = this.movedThisSecond / 20.0;
            this.movedThisSecond = 0L;
        }

        // Cleared after tick so each neighbour can take one insertion per game tick.
        this.insertedThisTick.clear();
        // The cursor advances once per network tick, so round-robin order shifts each tick whether
        // or not anything moved.
        this.rotation++;

        // Mark changed members dirty every 100 ticks.
        if (this.contentsChanged && time % 100L == 0L)
        {
            this.contentsChanged = false;

            for (TransportBlockEntity member : this.members)
            {
                if (!member.isRemoved())
                {
                    member.setChanged();
                }
            }
        }
    }

    /** Returns pooled contents to the members; the network then dies off. */
    public void invalidate()
    {
        // The guard makes invalidation idempotent, so content is never distributed twice.
        if (this.valid)
        {
            distributeShares();
            this.valid = false;
        }
    }

    public boolean isValid()
    {
        return this.valid;
    }

    public int size()
    {
        return this.members.size();
    }

    public int connections()
    {
        return this.endpoints.size();
    }

    /** Average units moved per tick over the last second. */
    public double flowPerTick()
    {
        return this.movedPerTick;
    }

    protected void moved(long amount)
    {
        this.movedThisSecond += amount;
    }

    protected void markInserted(Endpoint endpoint)
    {
        // Keys are the neighbour position, not the endpoint, so two endpoints facing the same
        // block share one insertion per tick.
        this.insertedThisTick.add(endpoint.neighbour().asLong());
    }

    /** Counts an insertion into the given neighbour against the tick's budget. */
    protected void markInserted(BlockPos neighbour)
    {
        this.insertedThisTick.add(neighbour.asLong());
    }

    protected boolean insertedThisTick(Endpoint endpoint)
    {
        return this.insertedThisTick.contains(endpoint.neighbour().asLong());
    }
}
