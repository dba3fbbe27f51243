package dev.criticality.content.power;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A flat panel lying on the ground, six pixels tall. Its cell type sets its efficiency.
 */
public class SolarPanelBlock extends PowerBlock {
	private final SolarPanelBlockEntity.Cell cell;

	public SolarPanelBlock(BlockBehaviour.Properties props, SolarPanelBlockEntity.Cell cell) {
		// Six pixels tall: the collision and outline box reaches y 6 of 16.
		super(props,
				() -> ModPower.SOLAR_PANEL_TYPE.get(),
				"block.criticality.solar_panel.tooltip",
				Block.box(0, 0, 0, 16, 6, 16));
		this.cell = cell;
	}

	public SolarPanelBlockEntity.Cell cell() {
		return cell;
	}
}
