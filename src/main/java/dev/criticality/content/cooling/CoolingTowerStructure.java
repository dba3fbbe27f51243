/*
 * Describes which blocks a cooling tower multiblock accepts. Its walls are shell casing and its
 * face blocks are drift eliminators, and its interior may hold only air or fill. validate then
 * requires at least one fill block and an eliminator at every non-edge block of the top layer. The
 * single INSTANCE is the structure type the controller reports.
 */
package dev.criticality.content.cooling;

import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureError;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructureType;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The cooling tower's envelope: a shell with fill inside and a roof of drift eliminators.
 */
public final class CoolingTowerStructure extends StructureType {

    /**
     * The controller counts this role in the formed layout to get its fill count, which sizes its
     * tanks.
     */
    public static final String FILL = "fill";

    public static final CoolingTowerStructure INSTANCE = new CoolingTowerStructure();

    private CoolingTowerStructure() {
        super(5, 6, 17, 32);
    }

    @Override
    public boolean isCasing(BlockState state) {
        return state.is(ModCooling.SHELL.get());
    }

    @Override
    public boolean isFaceBlock(BlockState state) {
        return state.is(ModCooling.ELIMINATORS.get());
    }

    @Override
    public boolean isController(BlockState state) {
        return state.is(ModCooling.CONTROLLER.get());
    }

    @Override
    @Nullable
    public String interiorRole(BlockState state) {
        // Air gets the empty role and fill gets FILL. Every other interior block gets null.
        if (state.isAir()) {
            return "";
        }
        return state.is(ModCooling.FILL.get()) ? FILL : null;
    }

    @Override
    public Component casingName() {
        return ModCooling.SHELL.get().getName();
    }

    @Override
    @Nullable
    public StructureError validate(Level level, StructureLayout layout) {
        // This check runs first, and it reports its error at the controller because there is no
        // single wrong block to point at.
        if (layout.role(FILL).isEmpty()) {
            return error(layout.controller(), "cooling_tower.no_fill");
        }

        // Every block of the top layer that is not on an edge must be a drift eliminator.
        Bounds bounds = layout.bounds();
        // The scan returns at the first top-layer block that is not an eliminator. The error
        // therefore names one position, even if several are wrong.
        for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                BlockPos top = new BlockPos(x, bounds.max().getY(), z);
                if (bounds.isEdge(top)) {
                    continue;
                }
                if (!isFaceBlock(level.getBlockState(top))) {
                    return error(top, "cooling_tower.roof_closed");
                }
            }
        }
        return null;
    }
}
