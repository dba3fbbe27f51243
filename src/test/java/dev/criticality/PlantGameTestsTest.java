/*
 * Runs, as one JUnit test, a fixed list of GameTests named by string that cover materials, ores,
 * steam, turbines, fuel chemistry, other generators, projectors and goggles.
 */
package dev.criticality;

import org.junit.jupiter.api.Test;

/** The steam plant, machines, power, fuel cycle, transport, projectors and inspection: their GameTests pass. */
class PlantGameTestsTest {
    @Test
    void plantAndMachineGameTestsPass() {
        // Each string names one GameTest. A GameTest left off this list is not part of this call,
        // so new plant or machine tests must be added here by name.
        GameTestRun.assertPass(
                "materialsCarryCommonTags", "oresNeedTheRightPickaxe", "generatedRecipesLoad",
                "oresGenerateInTheOverworld", "boilerDrivesEngine", "pipeCarriesWaterToTank",
                "turbineFormsAndBreaks", "turbineMakesPower", "boilerFeedsTurbine", "smallTurbineBlueprintForms",
                "largeTurbineBlueprintForms", "cascadeBlueprintForms", "blueprintsDump",
                "handProjectorNeedsBlueprint", "projectorBuildsTurbine", "chemistryMakesHexafluoride",
                "reprocessingSeparatesPlutonium", "cascadeEnrichesToLeu", "cascadeNeedsStagesForHaleu",
                "rotorCrashTakesOneColumn", "coolingTowerBlueprintForms", "coolingTowerChargesItsLoop",
                "turbineRunsOnAClosedLoop", "calcinerMakesCarbonDioxide", "calcinerDegassesUraninite",
                "cellMakesHeavyWater", "creativeSupplyRunsTheCell", "solarPanelsMakePowerAtNoon",
                "trackerFollowsTheSun", "heliostatsHeatTheReceiver", "thermoelectricRunsOnLavaAndIce",
                "stirlingBurnsCoal", "electrolysisFeedsAFuelCell", "gasTurbineSpoolsUp", "geothermalRaisesSteam",
                "betavoltaicRunsOnTritium", "concreteShieldsCorium", "rtgRunsOnStrontium",
                "strontiumComesOutOfWaste", "gogglesReadAPipeAndATank", "everyControllerFacesOutward",
                "blueprintsLayRunsAlongTheirLength");
    }
}
