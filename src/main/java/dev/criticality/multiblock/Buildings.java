package dev.criticality.multiblock;

import net.minecraft.world.level.block.state.BlockState;

/** Shape primitives for blueprint layouts. */
public final class Buildings {

    private Buildings() {}

    public static void box(Blueprint.Layout layout, int x0, int y0, int z0,
            int x1, int y1, int z1, BlockState state) {
        // Corners may be given in either order; both ends are inclusive.
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    layout.place(x, y, z, state);
                }
            }
        }
    }

    public static void slab(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int y,
            BlockState state) {
        box(layout, x0, y, z0, x1, y, z1, state);
    }

    /** A ring of blocks at height {@code y} — one course of wall. */
    public static void ring(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int y,
            BlockState state) {
        // Corner points are placed twice, once by each loop; the second placement is the same
        // state.
        for (int x = x0; x <= x1; x++) {
            layout.place(x, y, z0, state);
            layout.place(x, y, z1, state);
        }
        for (int z = z0; z <= z1; z++) {
            layout.place(x0, y, z, state);
            layout.place(x1, y, z, state);
        }
    }

    /** Walls: a ring at every height from {@code y0} to {@code y1}. */
    public static void walls(Blueprint.Layout layout, int x0, int z0, int x1, int z1,
            int y0, int y1, BlockState state) {
        for (int y = y0; y <= y1; y++) {
            ring(layout, x0, z0, x1, z1, y, state);
        }
    }

    /** A column from {@code y0} to {@code y1} inclusive. */
    public static void column(Blueprint.Layout layout, int x, int z, int y0, int y1,
            BlockState state) {
        for (int y = y0; y <= y1; y++) {
            layout.place(x, y, z, state);
        }
    }

    /**
     * Cladding on all four faces: siding, a window band from {@code lit0} to
     * {@code lit1} (omitted for a {@code null} window), and {@code pillar}
     * columns at the corners and every {@code bay} blocks.
     */
    public static void cladding(Blueprint.Layout layout, int x0, int z0, int x1, int z1,
            int y0, int y1, int bay, int lit0, int lit1,
            BlockState siding,
            BlockState pillar,
            BlockState window) {
        walls(layout, x0, z0, x1, z1, y0, y1, siding);
        // The window band overwrites siding on the same ring, and is clipped to the wall's own
        // height.
        if (window != null) {
            for (int y = Math.max(y0, lit0); y <= Math.min(y1, lit1); y++) {
                ring(layout, x0, z0, x1, z1, y, window);
            }
        }

        // Vertical lines denote bays along both horizontal axes.
        for (int x = x0; x <= x1; x++) {
            // Bay columns count from x0, so x0 = 0, x1 = 10, bay = 4 gives columns at 0, 4, 8 and
            // 10. Pillars are placed last and so overwrite windows.
            if (x == x0 || x == x1 || (x - x0) % bay == 0) {
                column(layout, x, z0, y0, y1, pillar);
                column(layout, x, z1, y0, y1, pillar);
            }
        }
        for (int z = z0; z <= z1; z++) {
            if (z == z0 || z == z1 || (z - z0) % bay == 0) {
                column(layout, x0, z, y0, y1, pillar);
                column(layout, x1, z, y0, y1, pillar);
            }
        }
    }

    /**
     * A flat roof: a ring at {@code yTruss} with one cross-beam per
     * bay-step, and a deck skinned over the top.
     */
    public static void roof(Blueprint.Layout layout, int x0, int z0, int x1, int z1,
            int yTruss, int bayStep,
            BlockState truss,
            BlockState deck) {
        ring(layout, x0, z0, x1, z1, yTruss, truss);
        // Beams run along x at every bayStep in z, strictly inside the ring; z0 = 0, z1 = 9,
        // bayStep = 3 gives beams at 3 and 6.
        for (int z = z0 + bayStep; z < z1; z += bayStep) {
            for (int x = x0; x <= x1; x++) {
                layout.place(x, yTruss, z, truss);
            }
        }
        // The deck sits one block above the truss.
        slab(layout, x0, z0, x1, z1, yTruss + 1, deck);
    }

    /**
     * An octagonal wall course: the bounding ring with each corner cut
     * back diagonally by {@code cut}.
     */
    public static void octagon(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int y,
            int cut, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // Sum of the distances to the nearest x side and nearest z side: zero at a corner,
                // so points below cut form the diagonal notch.
                int cornerDistance = Math.min(x - x0, x1 - x) + Math.min(z - z0, z1 - z);
                if (cornerDistance < cut) {
                    continue; // corner notch
                }
                // Keeps the diagonal line itself plus the straight sides, leaving the interior
                // empty.
                if (cornerDistance == cut || Math.min(x - x0, x1 - x) == 0
                        || Math.min(z - z0, z1 - z) == 0) {
                    layout.place(x, y, z, state);
                }
            }
        }
    }

    /** An octagonal floor: the bounding box minus the corner notches. */
    public static void octagonSlab(Blueprint.Layout layout, int x0, int z0, int x1, int z1,
            int y, int cut, BlockState state) {
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (Math.min(x - x0, x1 - x) + Math.min(z - z0, z1 - z) >= cut) {
                    layout.place(x, y, z, state);
                }
            }
        }
    }

    /**
     * An octagonal floor at {@code y} with a dome over it, rising up to
     * {@code courses - 1} blocks; a half step at the top of a column is
     * finished with {@code slab}.
     */
    public static void dome(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int y,
            int cut, int courses, BlockState state, BlockState slab) {
        octagonSlab(layout, x0, z0, x1, z1, y, cut, state);
        int rise = courses - 1;
        double cx = (x0 + x1) / 2.0;
        double cz = (z0 + z1) / 2.0;
        // Half extents padded by half a block, so a block at the outermost column still has r
        // below 1.
        double ax = (x1 - x0) / 2.0 + 0.5;
        double az = (z1 - z0) / 2.0 + 0.5;
        // The diagonal face's limit, reduced by the corner cut, so the dome's outline follows the
        // octagon.
        double diagonal = ax + az - cut;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (Math.min(x - x0, x1 - x) + Math.min(z - z0, z1 - z) < cut) {
                    continue; // corner notch
                }
                double dx = Math.abs(x - cx);
                double dz = Math.abs(z - cz);
                // Normalised octagonal distance from the centre.
                double r = Math.max(Math.max(dx / ax, dz / az), (dx + dz) / diagonal);
                if (r < 1.0) {
                    // Height in half blocks.
                    int halves = (int) Math.round(2.0 * rise * Math.sqrt(1.0 - r * r));
                    for (int k = 0; k < halves / 2; k++) {
                        layout.place(x, y + 1 + k, z, state);
                    }
                    // An odd count tops the column with a slab one level above its last full
                    // block.
                    if (halves % 2 == 1) {
                        layout.place(x, y + 1 + halves / 2, z, slab);
                    }
                }
            }
        }
    }

    /** A spherical shell around the given centre, nothing below {@code floor}. */
    public static void sphere(Blueprint.Layout layout, double cx, double cy, double cz,
            double radius, int floor, BlockState state) {
        // One block beyond the radius in every direction so the shell test can see the air around
        // it.
        int reach = (int) Math.ceil(radius) + 1;
        for (int x = (int) Math.floor(cx) - reach; x <= (int) Math.ceil(cx) + reach; x++) {
            for (int y = Math.max(floor, (int) Math.floor(cy) - reach);
                    y <= (int) Math.ceil(cy) + reach; y++) {
                for (int z = (int) Math.floor(cz) - reach; z <= (int) Math.ceil(cz) + reach; z++) {
                    if (onSphere(x, y, z, cx, cy, cz, radius)) {
                        layout.place(x, y, z, state);
                    }
                }
            }
        }
    }

    /** Inside the ball and touching the outside by a face or an edge. */
    public static boolean onSphere(int x, int y, int z, double cx, double cy, double cz,
            double radius) {
        return inBall(x, y, z, cx, cy, cz, radius) && besideAir(x, y, z, cx, cy, cz, radius);
    }

    private static boolean besideAir(int x, int y, int z, double cx, double cy, double cz,
            double radius) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Face and edge neighbours only; corners don't count.
                    int shared = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    // Ignoring corner-only contact keeps the shell from gaining extra diagonal
                    // blocks.
                    if (shared >= 1 && shared <= 2
                            && !inBall(x + dx, y + dy, z + dz, cx, cy, cz, radius)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean inBall(int x, int y, int z, double cx, double cy, double cz,
            double radius) {
        double dx = x - cx;
        double dy = y - cy;
        double dz = z - cz;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /** Clears a box of positions, undoing whatever was placed there. */
    public static void opening(Blueprint.Layout layout, int x0, int y0, int z0,
            int x1, int y1, int z1) {
        for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
            for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
                for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) {
                    layout.clear(x, y, z);
                }
            }
        }
    }

    /** Fills a triangle of {@code depth} blocks into each of the four corners at {@code y}. */
    public static void chamfer(Blueprint.Layout layout, int x0, int z0, int x1, int z1, int y,
            int depth, BlockState state) {
        for (int i = 0; i < depth; i++) {
            for (int j = 0; j < depth - i; j++) {
                layout.place(x0 + i, y, z0 + j, state);
                layout.place(x1 - i, y, z0 + j, state);
                layout.place(x0 + i, y, z1 - j, state);
                layout.place(x1 - i, y, z1 - j, state);
            }
        }
    }
}
