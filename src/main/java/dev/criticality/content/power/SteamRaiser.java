package dev.criticality.content.power;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;

public final class SteamRaiser {
    /** Heat needed to turn 1 mB of water into steam. */
    public static final double JOULES_PER_MB = 2600.0;
    private static final int PUSH = 250;

    private final FluidTank water;
    private final FluidTank steam;
    private double carry;

    public SteamRaiser(int capacity, Runnable onChange) {
        this.water = new FluidTank(capacity, fluid -> fluid.isSame(Fluids.WATER)
                || ModFluids.DEMINERALIZED_WATER.is(fluid), onChange);
        this.steam = new FluidTank(capacity, ModFluids.STEAM::is, onChange);
    }

    public FluidTank water() {
        return water;
    }

    public FluidTank steam() {
        return steam;
    }

    /**
     * Turns heat into steam, keeping fractions of a millibucket for the next call, and returns the
     * heat actually absorbed, which is less than given only when water or steam space runs out.
     */
    public double boil(double joules) {
        double wanted = carry + joules / JOULES_PER_MB;
        int possible = Math.min(water.amount(), steam.space());
        // Rounds down, so a fractional millibucket is never boiled; only whole units leave the
        // water tank.
        int made = (int) Math.min(wanted, possible);
        if (made > 0) {
            water.drain(made, false);
            steam.set(ModFluids.STEAM.get(), steam.amount() + made);
        }
        // Reached when water or steam space is the limit; the unspent fraction is dropped rather
        // than carried.
        if (made >= possible) {
            carry = 0;
            // Absorbed heat is whole units made minus the carry from earlier calls, e.g. carry
            // 0.4, 2600 J in, 1 mB possible: 2600 - 0.4*2600 = 1560 J.
            return Math.max(0, made * JOULES_PER_MB - (wanted - joules / JOULES_PER_MB) * JOULES_PER_MB);
        }
        // Keeps the fraction below one millibucket, e.g. 1.7 mB wanted gives 1 made and 0.7
        // carried.
        carry = wanted - made;
        return joules;
    }

    public boolean canBoil() {
        return water.amount() > 0 && steam.space() > 0;
    }

    /** Moves steam up the riser into whatever is directly above. */
    public void pushUp(Level level, BlockPos pos) {
        if (steam.isEmpty()) {
            return;
        }
        FluidHandler above = Caps.fluids(level, pos.above(), Direction.DOWN);
        if (above != null) {
            // At most PUSH mB per call; the tank above reports how much it took and only that is
            // removed.
            int accepted = above.fill(steam.fluid(), Math.min(PUSH, steam.amount()), false);
            if (accepted > 0) {
                steam.drain(accepted, false);
            }
        }
    }
}
