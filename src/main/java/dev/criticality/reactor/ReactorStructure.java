/*
 * Adapts a ReactorType to the multiblock StructureType. The size limits and the casing, face and
 * controller tests all come straight from the type, and interiorRole maps the type's column kinds
 * to role strings. validate runs the lattice scan, then checks the fuel zones, the rods and the
 * required parts, returning the first error it finds or null when the structure passes.
 */
package dev.criticality.reactor;

import dev.criticality.core.reactor.CoreGeometry;
import dev.criticality.multiblock.StructureError;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructureType;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Which blocks a reactor's skin may wear: defined by the type.
 */
public final class ReactorStructure extends StructureType {
    /** Interior roles, returned by {@link #interiorRole}. */
    public static final String FUEL = "fuel";
    public static final String RODS = "rods";

    private final ReactorType type;

    public ReactorStructure(ReactorType type) {
        // The multiblock size limits are the type's minimum and maximum width and height.
        super(type.minWidth, type.minHeight, type.maxWidth, type.maxHeight);
        this.type = type;
    }

    public ReactorType reactorType() {
        return type;
    }

    @Override
    public boolean isCasing(BlockState state) {
        return type.isCasing(state);
    }

    @Override
    public boolean isFaceBlock(BlockState state) {
        return type.isFaceBlock(state);
    }

    @Override
    public boolean isController(BlockState state) {
        return type.isController(state);
    }

    @Override
    public @Nullable String interiorRole(BlockState state) {
        ColumnKind kind = type.column(state);
        if (kind == null) {
            return null;
        }
        // ColumnKind.FUEL maps to FUEL and ROD maps to RODS. Any other accepted kind, including
        // the kind the type assigns to air, maps to an empty string, while null means the block
        // does not belong inside the reactor.
        return kind == ColumnKind.FUEL ? FUEL : kind == ColumnKind.ROD ? RODS : "";
    }

    @Override
    public Component casingName() {
        return type.casingName();
    }

    @Override
    public @Nullable StructureError validate(Level level, StructureLayout layout) {
        ReactorLattice.Result result = ReactorLattice.scan(level, layout.bounds(), type);
        // A lattice scan error is returned as it is, and the geometry is only read once the scan
        // has succeeded.
        if (result.error() != null) {
            return result.error();
        }
        CoreGeometry geometry = result.lattice().geometry();
        // The fuel check comes before the rod check, so a core with neither fuel nor rods reports
        // no_fuel.
        if (geometry.zoneCount() == 0) {
            return error(layout.controller(), "reactor.no_fuel");
        }
        if (geometry.rodCount() == 0) {
            return error(layout.controller(), "reactor.no_rods");
        }
        // missing yields a required part that the scan did not find, or null; the error names the
        // first block registered for that part.
        ReactorType.Part missing = ReactorParts.scan(level, layout.bounds(), type)
            .missing(type);
        if (missing != null) {
            return error(layout.controller(), "reactor.needs_part",
                type.partBlock(missing).getName());
        }
        return null;
    }
}
