/*
 * Runs in one call the GameTests for the gas, pebble-bed, micro, salt and fast reactors, and the
 * one that builds every blueprint, failing with every failed test's name and message.
 */
package dev.criticality;

import org.junit.jupiter.api.Test;

/** The gas, pebble-bed, micro, salt and fast reactors, and every blueprint: their GameTests pass. */
class OtherReactorGameTestsTest {
    @Test
    void otherReactorAndBlueprintGameTestsPass() {
        // Each name must match a registered GameTest; assertPass fails when fewer results come
        // back than names were given.
        GameTestRun.assertPass(
                "magnoxBlueprintForms", "magnoxLosesItsBlowers", "magnoxMakesPlutonium", "agrBlueprintForms",
                "agrMakesSuperheatedSteam", "agrRefuelsOnlyAtPartLoad", "htgrBlueprintForms", "htgrRefuelsItself",
                "htgrWalksAwayFromALossOfFlow", "microreactorBlueprintForms", "microreactorFollowsItsLoad",
                "microreactorFuelIsSealedForLife", "msrBlueprintForms", "msrFillsAndRuns",
                "msrDrainsWhenItsPowerGoes", "lftrBlueprintForms", "lftrBreedsWithItsSeparatorsRunning",
                "lftrGainsReactivityAfterAShutdown", "sfrBlueprintForms", "sfrRunsAndLosesItsPumps", "sfrBreeds",
                "lfrBlueprintForms", "lfrRunsAndLosesItsPumps", "lfrPoolFreezesAndThaws", "timeScalesReachTheCore",
                "everyBlueprintBuildsReady");
    }
}
