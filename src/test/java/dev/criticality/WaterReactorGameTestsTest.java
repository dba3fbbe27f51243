/*
 * Runs, as one JUnit test, the named GameTests for the graphite pile, TRIGA, PWR, BWR, CANDU and
 * RBMK reactors and the goggles.
 */
package dev.criticality;

import org.junit.jupiter.api.Test;

/** The graphite pile, TRIGA, PWR, BWR, CANDU and RBMK: their GameTests pass. */
class WaterReactorGameTestsTest {
    @Test
    void waterAndGraphiteReactorGameTestsPass() {
        // Only the GameTests named here take part in this call.
        GameTestRun.assertPass(
                "graphitePileBlueprintForms", "trigaBlueprintForms", "pwrBlueprintForms",
                "pwrTakesWallsOfAnySolidBlock", "graphitePileGoesCriticalAndScrams", "trigaPulses",
                "pwrStartsUpFromCold", "pwrDrivesTurbineAndScrams", "pwrTripsOnLossOfFeedwater",
                "pwrBoratesWithBorax", "pwrDumpsSteamWithNowhereToSendIt",
                "pwrAuxiliaryFeedwaterCoolsTheTrippedPlant", "bwrBlueprintForms", "bwrFollowsItsFlow",
                "canduBlueprintForms", "canduFormsBuiltSideways", "canduRefuelsAtPower", "rbmkBlueprintForms",
                "rbmkTripsWhenTheFlowFalls", "gogglesReadAReactor", "gogglesReadThePile");
    }
}
