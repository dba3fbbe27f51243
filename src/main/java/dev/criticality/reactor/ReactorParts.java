/*
 * Counts the part blocks on a structure's shell and holds one count per part kind. scan walks
 * every position in the bounds, keeps only shell positions that are not edges, asks the type which
 * part each block state is, and tallies by enum ordinal. count maps a part back to its field, and
 * missing checks the type's required parts against those counts.
 */
package dev.criticality.reactor;

import dev.criticality.multiblock.Bounds;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Everything the shell carries besides fuel and vessel, by count.
 *
 * <p>Parts are counted on the shell faces; edge blocks are skipped.
 */
public record ReactorParts(int steamGenerators, int pressurizers, int pumps,
                           int auxiliaryFeedwaterPumps, int steamSeparators,
                           int fuellingMachines, int stirlingConverters,
                           int freezeValves, int drainTanks,
                           int protactiniumSeparators, int poolHeaters) {

    /**
     * Returned by scan before any block is read when the type has no parts, so every count is
     * zero.
     */
    public static final ReactorParts NONE =
            new ReactorParts(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    public int count(ReactorType.Part part) {
        return switch (part) {
            case STEAM_GENERATOR -> steamGenerators;
            case PRESSURIZER -> pressurizers;
            case PUMP -> pumps;
            case AUXILIARY_FEEDWATER -> auxiliaryFeedwaterPumps;
            case STEAM_SEPARATOR -> steamSeparators;
            case FUELLING_MACHINE -> fuellingMachines;
            case STIRLING_CONVERTER -> stirlingConverters;
            case FREEZE_VALVE -> freezeValves;
            case DRAIN_TANK -> drainTanks;
            case PROTACTINIUM_SEPARATOR -> protactiniumSeparators;
            case POOL_HEATER -> poolHeaters;
        };
    }

    public static ReactorParts scan(Level level, Bounds bounds, ReactorType type) {
        if (!type.hasParts()) return NONE;
        // One slot per enum constant, indexed by ordinal; a block state that the type maps to no
        // part (null) is skipped.
        int[] counts = new int[ReactorType.Part.values().length];
        for (BlockPos pos : BlockPos.betweenClosed(bounds.min(), bounds.max())) {
            // Interior positions and shell edges are never counted, so a part block placed there
            // adds nothing.
            if (!bounds.isShell(pos) || bounds.isEdge(pos)) continue;
            ReactorType.Part part = type.part(level.getBlockState(pos));
            if (part != null) counts[part.ordinal()]++;
        }
        // Arguments must follow the record's component order, each taken from its own part's
        // ordinal slot.
        return new ReactorParts(
                counts[ReactorType.Part.STEAM_GENERATOR.ordinal()],
                counts[ReactorType.Part.PRESSURIZER.ordinal()],
                counts[ReactorType.Part.PUMP.ordinal()],
                counts[ReactorType.Part.AUXILIARY_FEEDWATER.ordinal()],
                counts[ReactorType.Part.STEAM_SEPARATOR.ordinal()],
                counts[ReactorType.Part.FUELLING_MACHINE.ordinal()],
                counts[ReactorType.Part.STIRLING_CONVERTER.ordinal()],
                counts[ReactorType.Part.FREEZE_VALVE.ordinal()],
                counts[ReactorType.Part.DRAIN_TANK.ordinal()],
                counts[ReactorType.Part.PROTACTINIUM_SEPARATOR.ordinal()],
                counts[ReactorType.Part.POOL_HEATER.ordinal()]);
    }

    /** The first required part the plant lacks, or null. */
    @Nullable
    public ReactorType.Part missing(ReactorType type) {
        // Checks parts in the type's order and returns the first with a zero count; if the type
        // requires none, the result is null.
        for (ReactorType.Part part : type.requiredParts()) {
            if (count(part) == 0) return part;
        }
        return null;
    }
}
