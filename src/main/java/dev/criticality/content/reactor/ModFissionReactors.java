/*
 * Calls each fission reactor class's bootstrap in a fixed sequence, which loads those classes and
 * runs their static registrations in that order.
 */
package dev.criticality.content.reactor;

/**
 * Registers every fission reactor.
 */
public final class ModFissionReactors {

	private ModFissionReactors() {}

	public static void bootstrap() {
		GraphitePile.bootstrap();
		TrigaReactor.bootstrap();
		PressurizedWaterReactor.bootstrap();
		BoilingWaterReactor.bootstrap();
		CanduReactor.bootstrap();
		RbmkReactor.bootstrap();
		MagnoxReactor.bootstrap();
		AdvancedGasReactor.bootstrap();
		HighTemperatureReactor.bootstrap();
		Microreactor.bootstrap();
		MoltenSaltReactor.bootstrap();
		LftrReactor.bootstrap();
		SodiumFastReactor.bootstrap();
		LeadFastReactor.bootstrap();
	}
}
