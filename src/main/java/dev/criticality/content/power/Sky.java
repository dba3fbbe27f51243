package dev.criticality.content.power;

import dev.criticality.core.power.Sunlight;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The level's sky as the solar machines see it: the sun's elevation, the cloud cover from the
 * weather, and whether a block can see the sky.
 */
public final class Sky {
	private Sky() {}

	/** The sun's elevation from the level's time of day, or -1 in a dimension without skylight
	 * or with a fixed time. */
	public static double elevation(Level level) {
		// Both checks are needed: the Nether lacks skylight and the End has a fixed time.
		if (level.dimensionType().hasSkyLight() && !level.dimensionType().hasFixedTime())
			return Sunlight.elevation(level.getTimeOfDay(1));
		return -1;
	}

	/** Cloud cover: 0 when it is not raining, otherwise the rain level plus a fifth of the
	 * thunder level */
	public static double cloud(Level level, BlockPos pos) {
		if (!level.isRaining()) return 0;
		// Thunder adds at most 0.2, so full rain and thunder gives 1.2, above 1.
		return level.getRainLevel(1) + 0.2 * level.getThunderLevel(1);
	}

	/** Whether the sky can be seen from the block above the given one */
	public static boolean open(Level level, BlockPos panel) {
		return level.canSeeSky(panel.above());
	}

	/** The sun's direction as a unit vector for the given time of day */
	public static double[] sun(double timeOfDay) {
		double angle = 2 * Math.PI * timeOfDay;
		// At time 0 this points straight up (0, 1, 0); at 0.25 it points along -x.
		return new double[] {-Math.sin(angle), Math.cos(angle), 0};
	}
}
