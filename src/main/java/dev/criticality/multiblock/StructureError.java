package dev.criticality.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Why a structure did not form — see {@link StructureScanner.Result#error()}. */
public record StructureError(BlockPos pos, Component message) {}
