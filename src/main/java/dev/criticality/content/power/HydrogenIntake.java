package dev.criticality.content.power;

import dev.criticality.content.fluid.ModFluids;
import dev.criticality.platform.Caps;
import dev.criticality.transfer.FluidAmount;
import dev.criticality.transfer.FluidHandler;
import dev.criticality.transfer.FluidTank;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Shared hydrogen pull from neighbouring fluid handlers into a machine's tank.
 */
final class HydrogenIntake {
    private HydrogenIntake() {
    }

    /** Pull up to {@code rate} mB in total, limited by tank space, from the neighbours exposing hydrogen. */
    static void draw(Level level, BlockPos pos, FluidTank tank, int rate) {
        // Never requests more than the tank can take, so everything drained fits.
        int room = Math.min(tank.space(), rate);
        for (Direction side : Direction.values()) {
            if (room <= 0) {
                return;
            }
            FluidHandler neighbour = Caps.fluids(level, pos.relative(side), side.getOpposite());
            if (neighbour == null) {
                continue;
            }
            // The drained amount is what was actually taken, so the budget only falls by what
            // arrived.
            FluidAmount drained = neighbour.drain(ModFluids.HYDROGEN.get(), room, false);
            if (!drained.isEmpty()) {
                tank.fill(drained.fluid(), drained.amount(), false);
                // Keeps the total across all six sides within the rate; sides are tried in
                // Direction order until the budget runs out.
                room -= drained.amount();
            }
        }
    }
}
