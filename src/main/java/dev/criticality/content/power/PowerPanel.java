package dev.criticality.content.power;

import dev.criticality.inspect.Inspection;
import dev.criticality.transfer.EnergyStorage;
import dev.criticality.transfer.FluidTank;

/**
 * What a power machine reads itself as, once, for everything that shows it.
 *
 * <p>The machine describes itself as a sequence of things to show, and each surface keeps what
 * it can use, so the figures cannot drift between them.
 */
public interface PowerPanel {
	/** Describe what is here, in the order it should be read */
	void describe(Layout out);

	/** What a surface can be shown */
	interface Layout {
		/** A fluid tank */
		void tank(String label, FluidTank tank);

		/** A figure between empty and full, with the bar colour and its value as text */
		void gauge(String label, double fraction, int color, String value);

		/** How hard the fire burns, 0 when out */
		void fire(double fraction);

		/** A labelled reading */
		void reading(String label, String value, Inspection.Tone tone);

		/** The machine's state, by its translation key suffix */
		void status(String key, Inspection.Tone tone);

		/** The energy buffer */
		void energy(EnergyStorage energy);
	}
}
