package dev.criticality.content.fuel;

import dev.criticality.content.industrial.ModIndustrial;
import dev.criticality.multiblock.StructureError;
import dev.criticality.multiblock.StructureLayout;
import dev.criticality.multiblock.StructureType;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An isotope-separation cascade. The casing, with window blocks allowed in its faces, encloses
 * a hall holding {@link GasCentrifugeBlock centrifuges}; the interior may otherwise contain
 * only air and bay lights.
 *
 * <p>Stages are not declared anywhere: they are read off the interior, one per column of
 * centrifuges.
 */
public final class CascadeStructure extends StructureType {

    public static final String CENTRIFUGE = "centrifuge";

    public static final CascadeStructure INSTANCE = new CascadeStructure();

    private CascadeStructure() {
        super(3, 3, 33, 16);
    }

    @Override
    public boolean isCasing(BlockState state) {
        return state.is(ModCascade.CASING.get());
    }

    @Override
    public boolean isFaceBlock(BlockState state) {
        return state.is(ModCascade.WINDOW.get());
    }

    @Override
    public boolean isController(BlockState state) {
        return state.is(ModCascade.CONTROLLER.get());
    }

    @Override
    @Nullable
    public String interiorRole(BlockState state) {
        // An empty string marks an allowed interior block with no role, while null rejects the
        // block and breaks formation.
        if (state.isAir() || state.is(ModIndustrial.BAY_LIGHT.get())) return "";
        if (state.is(ModCascade.CENTRIFUGE.get())) return CENTRIFUGE;
        return null;
    }

    @Override
    public Component casingName() {
        return ModCascade.CASING.get().getName();
    }

    @Override
    @Nullable
    public StructureError validate(Level level, StructureLayout layout) {
        // A hall with no centrifuges is refused; one with too few columns for the chosen assays
        // still forms and reports TOO_FEW_STAGES while running.
        if (layout.role(CENTRIFUGE).isEmpty()) {
            return error(layout.controller(), "cascade.no_centrifuges");
        }
        return null;
    }
}
