package dev.criticality.content.turbine;

import dev.criticality.multiblock.StructureError;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructureType;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The steam turbine's envelope: a casing shell, glass allowed in its faces and the rotor bearing in
 * its floor, around one upright rotor shaft with blades, generator coils and condenser tubes.
 */
public final class TurbineStructure extends StructureType {

    private static final String SHAFT = "shaft";
    private static final String BLADE = "blade";
    private static final String COIL = "coil";
    private static final String TUBES = "tubes";

    public static final TurbineStructure INSTANCE = new TurbineStructure();

    private TurbineStructure() {
        // From a one-layer-deep shell around a rotor up; the renderer's blade offsets reach 31 blocks
        // either way and 63 up.
        super(3, 3, 17, 32);
    }

    @Override
    public boolean isCasing(BlockState state) {
        return state.is(ModTurbine.CASING.get());
    }

    @Override
    public boolean isFaceBlock(BlockState state) {
        // The bearing sits in the floor under the shaft; glass is a window to every structure.
        return state.is(ModTurbine.BEARING.get());
    }

    @Override
    public boolean isController(BlockState state) {
        return state.is(ModTurbine.CONTROLLER.get());
    }

    @Override
    @Nullable
    public String interiorRole(BlockState state) {
        // Air gives an empty role rather than null, so empty space inside the envelope is a
        // distinct case from a block that has no role.
        if (state.isAir()) return "";
        if (state.is(ModTurbine.SHAFT.get())) return SHAFT;
        if (state.is(ModTurbine.BLADE.get())) return BLADE;
        if (state.is(ModTurbine.COIL.get())) return COIL;
        if (state.is(ModTurbine.CONDENSER_TUBES.get())) return TUBES;
        // Any block without one of these roles gets null.
        return null;
    }

    @Override
    public Component casingName() {
        return ModTurbine.CASING.get().getName();
    }

    /** One upright shaft standing on the bearing, with at least one blade and one coil. */
    @Override
    @Nullable
    public StructureError validate(Level level, StructureLayout layout) {
        // Every shaft block inside the envelope is checked, so a second, separate shaft column
        // fails the straight-column test below.
        List<BlockPos> shaft = layout.role(SHAFT);
        if (shaft.isEmpty()) return error(layout.controller(), "turbine.needs_part", ModTurbine.SHAFT.get().getName());
        // The base is the lowest shaft block. Blocks at the same height elsewhere are caught by
        // the column check.
        BlockPos base = shaft.get(0);
        for (BlockPos pos : shaft) {
            if (pos.getY() < base.getY()) base = pos;
        }
        // A straight column has every block over the base and no gap: its heights run from the
        // base without a repeat, so they are exactly base .. base + count - 1.
        for (BlockPos pos : shaft) {
            // Example: four blocks at y 10 to 13 pass, since every y is below 14. A column with a
            // gap, such as 10, 11, 12 and 14, fails at y 14.
            if (pos.getX() != base.getX() || pos.getZ() != base.getZ() || pos.getY() >= base.getY() + shaft.size()) {
                return error(pos, "turbine.shaft");
            }
        }
        // The bearing is looked up directly in the level, under the base, and not through the
        // layout's roles.
        if (!level.getBlockState(base.below()).is(ModTurbine.BEARING.get())) {
            return error(base.below(), "turbine.needs_part", ModTurbine.BEARING.get().getName());
        }
        // Blades and coils may stand anywhere inside the envelope. Only their presence is checked.
        if (layout.role(BLADE).isEmpty()) return error(layout.controller(), "turbine.needs_part", ModTurbine.BLADE.get().getName());
        if (layout.role(COIL).isEmpty()) return error(layout.controller(), "turbine.needs_part", ModTurbine.COIL.get().getName());
        return null;
    }
}
