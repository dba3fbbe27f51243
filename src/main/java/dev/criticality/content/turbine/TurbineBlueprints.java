/*
 * Defines and registers the two turbine blueprints. Each one lays down a shell first and then
 * places the internals and ports by coordinate. shell() sorts cells by how many axes sit on a
 * boundary, and ring() fills a square around the shaft.
 */
package dev.criticality.content.turbine;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.ModStructures;
import dev.criticality.multiblock.StructureBlock;
import dev.criticality.multiblock.StructurePortBlock;

import net.minecraft.world.level.block.state.BlockState;

/**
 * The two turbine sizes. Each is a hollow casing shell with glass on the
 * z=0 face, a vertical rotor shaft on a bearing at the centre, and rings of
 * blades, coils and condenser tubes stacked up the shaft.
 */
public final class TurbineBlueprints
{
    /** The small turbine: 5 wide by 5 tall by 5 deep. */
    public static final Blueprint SMALL = Blueprints.register(new Blueprint("small_turbine", 5, 5, 5, layout ->
    {
        // The shell leaves only x, y and z from 1 to 3 empty. Of the z=0 face, the 9 cells with x
        // and y from 1 to 3 get glass.
        shell(layout, 5, 5, 5);

        // The bearing sits in the floor layer at the centre, below the shaft.
        layout.place(2, 0, 2, ModTurbine.BEARING.get().defaultBlockState());

        for (int y = 1; y <= 3; y++)
        {
            layout.place(2, y, 2, ModTurbine.SHAFT.get().defaultBlockState());
            // A radius-1 ring covers x and z from 1 to 3 except the centre, which is 8 blocks
            // filling the rest of each interior layer. Layer 1 gets blades, 2 coils and 3
            // condenser tubes.
            ring(layout, 2, y, 2, 1, (y == 1 ? ModTurbine.BLADE : y == 2 ? ModTurbine.COIL : ModTurbine.CONDENSER_TUBES)
                    .get().defaultBlockState());
        }

        // The fluid port and the energy port sit on opposite side walls at coil height. The
        // controller sits in the glass area of the front face.
        layout.place(0, 2, 2, ModStructures.FLUID_PORT.get().defaultBlockState());
        layout.place(4, 2, 2, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(2, 2, 0, ModTurbine.CONTROLLER.get().defaultBlockState());
    }));

    /** The large turbine: 7 wide by 8 tall by 7 deep. */
    public static final Blueprint LARGE = Blueprints.register(new Blueprint("large_turbine", 7, 8, 7, layout ->
    {
        // The interior is x and z from 1 to 5 and y from 1 to 6.
        shell(layout, 7, 8, 7);

        layout.place(3, 0, 3, ModTurbine.BEARING.get().defaultBlockState());

        for (int y = 1; y <= 6; y++)
        {
            layout.place(3, y, 3, ModTurbine.SHAFT.get().defaultBlockState());
            // A radius-2 ring spans 5 by 5 minus the centre, which is 24 blocks per layer. Layers
            // 1-2 get blades, 3-4 coils and 5-6 condenser tubes.
            ring(layout, 3, y, 3, 2, (y <= 2 ? ModTurbine.BLADE : y <= 4 ? ModTurbine.COIL : ModTurbine.CONDENSER_TUBES)
                    .get().defaultBlockState());
        }

        BlockState port = ModStructures.FLUID_PORT.get().defaultBlockState();
        layout.place(0, 2, 3, port);
        layout.place(0, 3, 3, port);
        // The one port flagged as output is at condenser height, y=5. The two plain fluid ports
        // are lower, at y=2 and y=3.
        layout.place(0, 5, 3, port.setValue(StructurePortBlock.OUTPUT, true));
        // Both energy ports line up with the coil layers, y=3 and y=4, on the x=6 wall.
        layout.place(6, 3, 3, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(6, 4, 3, ModStructures.ENERGY_PORT.get().defaultBlockState());
        layout.place(3, 4, 0, ModTurbine.CONTROLLER.get().defaultBlockState());
    }));

    private TurbineBlueprints()
    {
    }

    private static void shell(Blueprint.Layout layout, int sx, int sy, int sz)
    {
        for (int x = 0; x < sx; x++)
        {
            for (int y = 0; y < sy; y++)
            {
                for (int z = 0; z < sz; z++)
                {
                    // Counts how many axes the cell sits on an extreme of: 0 means inside, 1 a
                    // face interior, 2 an edge and 3 a corner.
                    int boundary = (x == 0 || x == sx - 1 ? 1 : 0)
                            + (y == 0 || y == sy - 1 ? 1 : 0)
                            + (z == 0 || z == sz - 1 ? 1 : 0);

                    if (boundary > 0)
                    {
                        // Glass only on face interiors of the z=0 wall, casing on edges and elsewhere.
                        StructureBlock block = boundary == 1 && z == 0 ? ModTurbine.GLASS.get() : ModTurbine.CASING.get();
                        layout.place(x, y, z, block.defaultBlockState());
                    }
                }
            }
        }
    }

    /**
     * Places a square, not a circle, of side 2·radius+1 around the centre, skipping the centre
     * itself. A radius of 0 places nothing. No bounds are checked.
     */
    private static void ring(Blueprint.Layout layout, int x, int y, int z, int radius, BlockState state)
    {
        for (int dx = -radius; dx <= radius; dx++)
        {
            for (int dz = -radius; dz <= radius; dz++)
            {
                // Skipping the centre keeps the shaft block placed just before at that cell.
                if (dx == 0 && dz == 0)
                {
                    continue;
                }

                layout.place(x + dx, y, z + dz, state);
            }
        }
    }

    /**
     * Left empty on purpose: calling it is enough to trigger this class's static registration.
     */
    public static void bootstrap()
    {
    }
}
