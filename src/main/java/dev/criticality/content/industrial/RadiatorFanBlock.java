/*
 * Fan block that creates a RadiatorFanBlockEntity for each placement. It hands that entity a
 * ticker only on the logical client, where the entity animates its spin.
 */
package dev.criticality.content.industrial;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class RadiatorFanBlock extends IndustrialBlock implements EntityBlock {
    public RadiatorFanBlock(final BlockBehaviour.Properties properties, @Nullable final String tooltip) {
        super(properties, tooltip);
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new RadiatorFanBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                            final BlockEntityType<T> type) {
        // The server gets null, so fans never tick there. The type check is what makes the cast
        // below hold, since the ticker is only handed out for the fan's own type.
        if (level.isClientSide && type == ModIndustrial.RADIATOR_FAN_TYPE.get()) {
            return (l, pos, s, fan) -> ((RadiatorFanBlockEntity) fan).clientTick();
        }
        return null;
    }
}
