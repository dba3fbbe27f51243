/*
 * Registers the mod's in-world game tests with the NeoForge game-test framework under the
 * "criticality" namespace. Each public static method annotated with @GameTest becomes one test
 * case. Its body only hands the framework's GameTestHelper to a static method in a separate test
 * class, or to a shared structure check. The annotation on each method picks the structure
 * template the case runs in and the tick budget it gets before the framework records a timeout. A
 * few cases also name a batch, which the runner schedules apart from the default batch. No state
 * is kept here, so cases can be added, moved or reordered without touching each other.
 */
package dev.criticality.loader;

import dev.criticality.content.fuel.ModCascade;
import dev.criticality.content.reactor.GraphitePile;
import dev.criticality.content.reactor.PressurizedWaterReactor;
import dev.criticality.content.reactor.TrigaReactor;
import dev.criticality.content.turbine.TurbineBlueprints;
import dev.criticality.test.AgrTests;
import dev.criticality.test.BlueprintDump;
import dev.criticality.test.BwrTests;
import dev.criticality.test.CanduTests;
import dev.criticality.test.ChemistryTests;
import dev.criticality.test.CommandTests;
import dev.criticality.test.ConfigTests;
import dev.criticality.test.CoolingTests;
import dev.criticality.test.DetonationTests;
import dev.criticality.test.FuelCycleTests;
import dev.criticality.test.HtgrTests;
import dev.criticality.test.InspectionTests;
import dev.criticality.test.LfrTests;
import dev.criticality.test.LftrTests;
import dev.criticality.test.MagnoxTests;
import dev.criticality.test.MeltdownTests;
import dev.criticality.test.MicroTests;
import dev.criticality.test.MsrTests;
import dev.criticality.test.PowerTests;
import dev.criticality.test.ProjectorTests;
import dev.criticality.test.PwrTests;
import dev.criticality.test.RadiationTests;
import dev.criticality.test.RbmkTests;
import dev.criticality.test.ReactorTests;
import dev.criticality.test.SfrTests;
import dev.criticality.test.SmokeTests;
import dev.criticality.test.SteamPlantTests;
import dev.criticality.test.StructureTests;
import dev.criticality.test.TransportTests;
import dev.criticality.test.TurbineTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every in-world assertion.
 *
 * <p>Bodies live in {@code dev.criticality.test.*}, mapped to real
 * {@code @GameTest(template = ...)} cases here. {@code PrefixGameTestTemplate(false)} keeps the
 * structure id a bare {@code criticality:<template>} without a class-name prefix.
 */
@GameTestHolder("criticality")
@PrefixGameTestTemplate(false)
public final class GameTests {

    /**
     * Private and empty, so no code outside the class can create an instance; the framework
     * reaches each case through its static method and the helper it is given.
     */
    private GameTests() {
    }

    // --- SmokeTests --------------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void materialsCarryCommonTags(GameTestHelper helper) {
        // No timeoutTicks is set on this case, so it runs with the annotation's default budget
        // rather than an explicit one.
        SmokeTests.materialsCarryCommonTags(helper);
    }

    /**
     * Like the other smoke cases, this one runs in the bare "empty" template with the default tick
     * budget, so its body must pass or fail without needing a built structure.
     */
    @GameTest(template = "empty")
    public static void oresNeedTheRightPickaxe(GameTestHelper helper) {
        SmokeTests.oresNeedTheRightPickaxe(helper);
    }

    @GameTest(template = "empty")
    public static void generatedRecipesLoad(GameTestHelper helper) {
        // Only the helper crosses into SmokeTests; whatever recipes, tags or world state the check
        // reads come from the running game, not from this class.
        SmokeTests.generatedRecipesLoad(helper);
    }

    @GameTest(template = "empty")
    public static void oresGenerateInTheOverworld(GameTestHelper helper) {
        // Checking world generation from inside a test still gets only the default tick budget, so
        // the body has to settle its result within that window.
        SmokeTests.oresGenerateInTheOverworld(helper);
    }

    // --- SteamPlantTests ---------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 1600)
    public static void boilerDrivesEngine(GameTestHelper helper) {
        // The budget of 1600 ticks is 80 seconds of game time at 20 ticks per second, enough room
        // for a boiler to heat up before the engine is checked.
        SteamPlantTests.boilerDrivesEngine(helper);
    }

    // --- TransportTests -----------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void pipeCarriesWaterToTank(GameTestHelper helper) {
        // 200 ticks gives the pipe 10 seconds at 20 ticks per second to move water into the tank
        // before the case times out.
        TransportTests.pipeCarriesWaterToTank(helper);
    }

    // --- TurbineTests -------------------------------------------------------------------------

    @GameTest(template = "large", timeoutTicks = 200)
    public static void turbineFormsAndBreaks(GameTestHelper helper) {
        // The turbine cases use the "large" template, so their bodies may place a whole multiblock
        // without leaving the test's bounds.
        TurbineTests.turbineFormsAndBreaks(helper);
    }

    @GameTest(template = "large", timeoutTicks = 800)
    public static void turbineMakesPower(GameTestHelper helper) {
        // The budget rises from 200 ticks for forming to 800 for power, because output is checked
        // only after the formed turbine has run for a while.
        TurbineTests.turbineMakesPower(helper);
    }

    @GameTest(template = "large", timeoutTicks = 3000)
    public static void boilerFeedsTurbine(GameTestHelper helper) {
        // At 3000 ticks, or 150 seconds, this case allows for both the boiler and the turbine to
        // come up to working state in sequence.
        TurbineTests.boilerFeedsTurbine(helper);
    }

    // --- StructureTests -----------------------------------------------------------------------

    /** Dump every blueprint once, for eyeballing coordinates (no auto-assert). */
    @GameTest(template = "empty")
    public static void blueprintsDump(GameTestHelper helper) {
        // Writes out every blueprint and makes no checks, so a broken blueprint will not fail this
        // case; only an exception from dumpAll stops it before succeed.
        BlueprintDump.dumpAll();
        // Passing the case straight away is required here, because a case that never calls succeed
        // or fail is failed by the framework at its timeout.
        helper.succeed();
    }

    @GameTest(template = "blueprint", timeoutTicks = 200)
    public static void smallTurbineBlueprintForms(GameTestHelper helper) {
        // Blueprint-forming cases share one body in StructureTests and differ only in the
        // blueprint constant they pass and the template they run in; here the small turbine is
        // checked in "blueprint".
        StructureTests.blueprintForms(helper, TurbineBlueprints.SMALL);
    }

    @GameTest(template = "blueprint", timeoutTicks = 200)
    public static void largeTurbineBlueprintForms(GameTestHelper helper) {
        // Same shared check as the small turbine, with the large blueprint and the same
        // "blueprint" template and 200-tick budget.
        StructureTests.blueprintForms(helper, TurbineBlueprints.LARGE);
    }

    // --- ProjectorTests ------------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void handProjectorNeedsBlueprint(GameTestHelper helper) {
        // A short budget of 100 ticks, 5 seconds, suits a check that needs no machine to warm up.
        ProjectorTests.handProjectorNeedsBlueprint(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 800)
    public static void projectorBuildsTurbine(GameTestHelper helper) {
        // Runs in "hall" with 800 ticks, because the projector builds the turbine over time rather
        // than all at once.
        ProjectorTests.projectorBuildsTurbine(helper);
    }

    // --- FuelCycleTests ------------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void chemistryMakesHexafluoride(GameTestHelper helper) {
        FuelCycleTests.chemistryMakesHexafluoride(helper);
    }

    /** Spent fuel in, plutonium out. */
    @GameTest(template = "empty", timeoutTicks = 600)
    public static void reprocessingSeparatesPlutonium(GameTestHelper helper) {
        FuelCycleTests.reprocessingSeparatesPlutonium(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 1400)
    public static void cascadeEnrichesToLeu(GameTestHelper helper) {
        // The cascade gets 1400 ticks, 70 seconds, while the stage-count check below gets only
        // 200, since reaching the enrichment target takes far longer than finding it unreachable.
        FuelCycleTests.cascadeEnrichesToLeu(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 200)
    public static void cascadeNeedsStagesForHaleu(GameTestHelper helper) {
        FuelCycleTests.cascadeNeedsStagesForHaleu(helper);
    }

    /** A rotor breaking takes its column with it. */
    @GameTest(template = "hall", timeoutTicks = 100, batch = "explosions")
    public static void rotorCrashTakesOneColumn(GameTestHelper helper) {
        // batch = "explosions" puts this case in a batch the runner schedules apart from the
        // default batch; the two other "explosions" cases sit in the meltdown block.
        FuelCycleTests.rotorCrashTakesOneColumn(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 200)
    public static void graphitePileBlueprintForms(GameTestHelper helper) {
        // The graphite pile's shared blueprint check runs in "reactor", the template the pile's
        // criticality and destruction cases use, not the turbine's "blueprint" template.
        StructureTests.blueprintForms(helper, GraphitePile.BLUEPRINT);
    }

    @GameTest(template = "hall", timeoutTicks = 200)
    public static void cascadeBlueprintForms(GameTestHelper helper) {
        // The cascade blueprint check runs in "hall", matching the other cascade cases above.
        StructureTests.blueprintForms(helper, ModCascade.BLUEPRINT);
    }

    // --- ReactorTests ---------------------------------------------------------------------------

    /** A built pile goes critical and then scrams. */
    @GameTest(template = "reactor", timeoutTicks = 12000)
    public static void graphitePileGoesCriticalAndScrams(GameTestHelper helper) {
        // 12000 ticks is 600 seconds, or ten minutes of game time, so the pile has room to reach
        // criticality before the scram is checked.
        ReactorTests.pileGoesCriticalAndScrams(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 200)
    public static void trigaBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, TrigaReactor.BLUEPRINT);
    }

    @GameTest(template = "reactor", timeoutTicks = 12000)
    public static void trigaPulses(GameTestHelper helper) {
        // Shares the 12000-tick budget with the pile, because the body must wait for the reactor
        // to pulse rather than checking its state at once.
        ReactorTests.trigaPulses(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 200)
    public static void pwrBlueprintForms(GameTestHelper helper) {
        StructureTests.blueprintForms(helper, PressurizedWaterReactor.BLUEPRINT);
    }

    /** The PWR frame forms with a shell of blocks other than the blueprint's own. */
    @GameTest(template = "reactor", timeoutTicks = 100)
    public static void pwrTakesWallsOfAnySolidBlock(GameTestHelper helper) {
        // Uses the same PWR blueprint as the forming check above, but through customShellForms,
        // which forms the frame from a shell of other blocks.
        StructureTests.customShellForms(helper, PressurizedWaterReactor.BLUEPRINT);
    }

    @GameTest(template = "reactor", timeoutTicks = 12000)
    public static void pwrStartsUpFromCold(GameTestHelper helper) {
        PwrTests.pwrStartsUpFromCold(helper);
    }

    @GameTest(template = "plant", timeoutTicks = 2400)
    public static void pwrDrivesTurbineAndScrams(GameTestHelper helper) {
        // This PWR case uses the "plant" template, unlike the other PWR cases in "reactor",
        // because a turbine has to fit beside the reactor.
        PwrTests.pwrDrivesTurbineAndScrams(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 2400)
    public static void pwrTripsOnLossOfFeedwater(GameTestHelper helper) {
        PwrTests.pwrTripsOnLossOfFeedwater(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 8000)
    public static void pwrBoratesWithBorax(GameTestHelper helper) {
        PwrTests.pwrBoratesWithBorax(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 1200)
    public static void pwrDumpsSteamWithNowhereToSendIt(GameTestHelper helper) {
        // 1200 ticks, 60 seconds, is budgeted for the plant to build up steam that has no outlet.
        PwrTests.pwrDumpsSteamWithNowhereToSendIt(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 4800)
    public static void pwrAuxiliaryFeedwaterCoolsTheTrippedPlant(GameTestHelper helper) {
        PwrTests.pwrAuxiliaryFeedwaterCoolsTheTrippedPlant(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 200)
    public static void coolingTowerBlueprintForms(GameTestHelper helper) {
        // The cooling tower checks its own blueprint through CoolingTests rather than through the
        // shared StructureTests method.
        CoolingTests.coolingTowerBlueprintForms(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 400)
    public static void coolingTowerChargesItsLoop(GameTestHelper helper) {
        CoolingTests.coolingTowerChargesItsLoop(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 1200)
    public static void calcinerMakesCarbonDioxide(GameTestHelper helper) {
        // The chemistry cases run in "empty" with budgets from 100 to 1200 ticks; the calciner
        // gets the most, 60 seconds.
        ChemistryTests.calcinerMakesCarbonDioxide(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 800)
    public static void calcinerDegassesUraninite(GameTestHelper helper) {
        ChemistryTests.calcinerDegassesUraninite(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void cellMakesHeavyWater(GameTestHelper helper) {
        ChemistryTests.cellMakesHeavyWater(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void creativeSupplyRunsTheCell(GameTestHelper helper) {
        ChemistryTests.creativeSupplyRunsTheCell(helper);
    }

    @GameTest(template = "plant", timeoutTicks = 2400)
    public static void turbineRunsOnAClosedLoop(GameTestHelper helper) {
        CoolingTests.turbineRunsOnAClosedLoop(helper);
    }

    // --- BwrTests ----------------------------------------------------------------------------------

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void bwrBlueprintForms(GameTestHelper helper) {
        // From the BWR onward, each reactor family checks its blueprint through its own test
        // class, with a 400-tick budget instead of the 200 used by the shared check.
        BwrTests.bwrBlueprintForms(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 5000)
    public static void bwrFollowsItsFlow(GameTestHelper helper) {
        BwrTests.bwrFollowsItsFlow(helper);
    }

    // --- CanduTests --------------------------------------------------------------------------------

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void canduBlueprintForms(GameTestHelper helper) {
        CanduTests.canduBlueprintForms(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void canduFormsBuiltSideways(GameTestHelper helper) {
        // Same template and budget as the plain forming check, so a sideways build must form
        // within the same 400 ticks.
        CanduTests.canduFormsBuiltSideways(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 2000)
    public static void canduRefuelsAtPower(GameTestHelper helper) {
        CanduTests.canduRefuelsAtPower(helper);
    }

    // --- RbmkTests ----------------------------------------------------------------------------------

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void rbmkBlueprintForms(GameTestHelper helper) {
        // RBMK, Magnox and AGR cases use "tall_hall", which gives more vertical room than "hall".
        RbmkTests.rbmkBlueprintForms(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 5000)
    public static void rbmkTripsWhenTheFlowFalls(GameTestHelper helper) {
        RbmkTests.rbmkTripsWhenTheFlowFalls(helper);
    }

    // --- MagnoxTests ----------------------------------------------------------------------------------------------------------

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void magnoxBlueprintForms(GameTestHelper helper) {
        MagnoxTests.magnoxBlueprintForms(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 5000)
    public static void magnoxLosesItsBlowers(GameTestHelper helper) {
        MagnoxTests.magnoxLosesItsBlowers(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 1000)
    public static void magnoxMakesPlutonium(GameTestHelper helper) {
        MagnoxTests.magnoxMakesPlutonium(helper);
    }

    // --- AgrTests --------------------------------------------------------------------------------------------------------------------------

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void agrBlueprintForms(GameTestHelper helper) {
        AgrTests.agrBlueprintForms(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 5000)
    public static void agrMakesSuperheatedSteam(GameTestHelper helper) {
        AgrTests.agrMakesSuperheatedSteam(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 2000)
    public static void agrRefuelsOnlyAtPartLoad(GameTestHelper helper) {
        AgrTests.agrRefuelsOnlyAtPartLoad(helper);
    }

    // --- HtgrTests --------------------------------------------------------------------------------------------------------------------------

    @GameTest(template = "silo", timeoutTicks = 400)
    public static void htgrBlueprintForms(GameTestHelper helper) {
        // The HTGR cases all run in "silo".
        HtgrTests.htgrBlueprintForms(helper);
    }

    @GameTest(template = "silo", timeoutTicks = 1200)
    public static void htgrRefuelsItself(GameTestHelper helper) {
        HtgrTests.htgrRefuelsItself(helper);
    }

    @GameTest(template = "silo", timeoutTicks = 3500)
    public static void htgrWalksAwayFromALossOfFlow(GameTestHelper helper) {
        HtgrTests.htgrWalksAwayFromALossOfFlow(helper);
    }

    // --- MicroTests -------------------------------------------------------------------------------------------------------------

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void microreactorBlueprintForms(GameTestHelper helper) {
        MicroTests.microreactorBlueprintForms(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 4000)
    public static void microreactorFollowsItsLoad(GameTestHelper helper) {
        MicroTests.microreactorFollowsItsLoad(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 1200)
    public static void microreactorFuelIsSealedForLife(GameTestHelper helper) {
        MicroTests.microreactorFuelIsSealedForLife(helper);
    }

    // --- MsrTests ------------------------------------------------------------------------------

    @GameTest(template = "works", timeoutTicks = 400)
    public static void msrBlueprintForms(GameTestHelper helper) {
        MsrTests.msrBlueprintForms(helper);
    }

    @GameTest(template = "works", timeoutTicks = 2400)
    public static void msrFillsAndRuns(GameTestHelper helper) {
        MsrTests.msrFillsAndRuns(helper);
    }

    @GameTest(template = "works", timeoutTicks = 3200)
    public static void msrDrainsWhenItsPowerGoes(GameTestHelper helper) {
        MsrTests.msrDrainsWhenItsPowerGoes(helper);
    }

    @GameTest(template = "yard", timeoutTicks = 200)
    public static void everyBlueprintBuildsReady(GameTestHelper helper) {
        // Builds every blueprint in the "yard" template within 200 ticks; the body comes from
        // CommandTests even though it sits among the reactor cases.
        CommandTests.everyBlueprintBuildsReady(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void gogglesReadAPipeAndATank(GameTestHelper helper) {
        InspectionTests.gogglesReadAPipeAndATank(helper);
    }

    @GameTest(template = "yard", timeoutTicks = 200)
    public static void gogglesReadAReactor(GameTestHelper helper) {
        InspectionTests.gogglesReadAReactor(helper);
    }

    @GameTest(template = "yard", timeoutTicks = 100)
    public static void gogglesReadThePile(GameTestHelper helper) {
        InspectionTests.gogglesReadThePile(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void everyControllerFacesOutward(GameTestHelper helper) {
        // Just 20 ticks, one second at 20 ticks per second, so this check has to finish almost at
        // once.
        InspectionTests.everyControllerFacesOutward(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void blueprintsLayRunsAlongTheirLength(GameTestHelper helper) {
        InspectionTests.blueprintsLayRunsAlongTheirLength(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void theTierFollowsTheCoolant(GameTestHelper helper) {
        // Runs in "empty" with 100 ticks, so the body needs no built reactor to check the tier
        // against the coolant.
        MeltdownTests.theTierFollowsTheCoolant(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 200, batch = "explosions")
    public static void shieldingSoaksUpABlast(GameTestHelper helper) {
        // A second member of the "explosions" batch, run in "hall".
        MeltdownTests.shieldingSoaksUpABlast(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 1200, batch = "explosions")
    public static void aMeltdownCratersAndTakesTheControllerWithIt(GameTestHelper helper) {
        // The third and longest "explosions" case, at 1200 ticks, with "tall_hall" so the crater
        // stays within the template.
        MeltdownTests.aMeltdownCratersAndTakesTheControllerWithIt(helper);
    }

    // --- LftrTests ----------------------------------------------------------------------------------

    @GameTest(template = "chemworks", timeoutTicks = 400)
    public static void lftrBlueprintForms(GameTestHelper helper) {
        LftrTests.lftrBlueprintForms(helper);
    }

    @GameTest(template = "chemworks", timeoutTicks = 7000)
    public static void lftrBreedsWithItsSeparatorsRunning(GameTestHelper helper) {
        LftrTests.lftrBreedsWithItsSeparatorsRunning(helper);
    }

    @GameTest(template = "chemworks", timeoutTicks = 13000)
    public static void lftrGainsReactivityAfterAShutdown(GameTestHelper helper) {
        // 13000 ticks, 650 seconds, is the largest budget in this class, longer than the 12000 the
        // pile and TRIGA get.
        LftrTests.lftrGainsReactivityAfterAShutdown(helper);
    }

    @GameTest(template = "chemworks", timeoutTicks = 400)
    public static void lftrCanBeDestroyed(GameTestHelper helper) {
        // This case calls DetonationTests.lftr in the default batch, while the LFTR's in-world
        // case further down calls LftrTests.lftrCanBeDestroyed in the "destruction" batch, so
        // check both when editing either.
        DetonationTests.lftr(helper);
    }

    // --- SfrTests -----------------------------------------------------------------------------------

    @GameTest(template = "sphere", timeoutTicks = 400)
    public static void sfrBlueprintForms(GameTestHelper helper) {
        SfrTests.sfrBlueprintForms(helper);
    }

    @GameTest(template = "sphere", timeoutTicks = 2400)
    public static void sfrRunsAndLosesItsPumps(GameTestHelper helper) {
        SfrTests.sfrRunsAndLosesItsPumps(helper);
    }

    @GameTest(template = "sphere", timeoutTicks = 600)
    public static void sfrBreeds(GameTestHelper helper) {
        SfrTests.sfrBreeds(helper);
    }

    @GameTest(template = "sphere", timeoutTicks = 400)
    public static void timeScalesReachTheCore(GameTestHelper helper) {
        // A configuration check placed in the SFR's "sphere" template, so the body can reach a
        // core built there.
        ConfigTests.timeScalesReachTheCore(helper);
    }

    // --- DetonationTests ----------------------------------------------------------------------

    @GameTest(template = "sphere", timeoutTicks = 400)
    public static void sfrCanBeDestroyed(GameTestHelper helper) {
        // Each DetonationTests case gets 400 ticks, sets no batch, and runs in the same template
        // as its reactor's other cases: "sphere" for the SFR, "gantry" for the LFR, and so on.
        DetonationTests.sfr(helper);
    }

    // --- LfrTests -----------------------------------------------------------------------------------

    @GameTest(template = "gantry", timeoutTicks = 400)
    public static void lfrBlueprintForms(GameTestHelper helper) {
        LfrTests.lfrBlueprintForms(helper);
    }

    @GameTest(template = "gantry", timeoutTicks = 2400)
    public static void lfrRunsAndLosesItsPumps(GameTestHelper helper) {
        LfrTests.lfrRunsAndLosesItsPumps(helper);
    }

    @GameTest(template = "gantry", timeoutTicks = 8000)
    public static void lfrPoolFreezesAndThaws(GameTestHelper helper) {
        LfrTests.lfrPoolFreezesAndThaws(helper);
    }

    @GameTest(template = "gantry", timeoutTicks = 400)
    public static void lfrCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.lfr(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 400)
    public static void graphitePileCanBeDestroyed(GameTestHelper helper) {
        // The graphite pile, TRIGA and PWR detonation cases share "reactor", the template their
        // blueprint and startup cases use.
        DetonationTests.graphitePile(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 400)
    public static void trigaCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.triga(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 400)
    public static void pwrCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.pwr(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void bwrCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.bwr(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void canduCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.candu(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void rbmkCanBeDestroyed(GameTestHelper helper) {
        // RBMK, Magnox and AGR detonation cases run in "tall_hall" to match their family's other
        // cases.
        DetonationTests.rbmk(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void magnoxCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.magnox(helper);
    }

    @GameTest(template = "tall_hall", timeoutTicks = 400)
    public static void agrCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.agr(helper);
    }

    @GameTest(template = "silo", timeoutTicks = 400)
    public static void htgrCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.htgr(helper);
    }

    @GameTest(template = "hall", timeoutTicks = 400)
    public static void microreactorCanBeDestroyed(GameTestHelper helper) {
        DetonationTests.microreactor(helper);
    }

    @GameTest(template = "works", timeoutTicks = 400)
    public static void msrCanBeDestroyed(GameTestHelper helper) {
        // The MSR detonation case runs in "works", the same template as the MSR's forming and
        // running cases.
        DetonationTests.msr(helper);
    }

    // --- In-world destruction -------------------------------------------------------------------
    // These run in their own "destruction" batch.

    @GameTest(template = "reactor", timeoutTicks = 3000, batch = "destruction")
    public static void pwrIsDestroyedInTheWorld(GameTestHelper helper) {
        // This calls PwrTests.pwrCanBeDestroyed, not DetonationTests.pwr, and allows 3000 ticks
        // instead of 400.
        PwrTests.pwrCanBeDestroyed(helper);
    }

    @GameTest(template = "reactor", timeoutTicks = 600, batch = "destruction")
    public static void trigaIsDestroyedInTheWorld(GameTestHelper helper) {
        // At 600 ticks, the TRIGA gets the shortest budget of the "destruction" cases.
        ReactorTests.trigaCanBeDestroyed(helper);
    }

    @GameTest(template = "works", timeoutTicks = 8000, batch = "destruction")
    public static void msrIsDestroyedInTheWorld(GameTestHelper helper) {
        // 8000 ticks, 400 seconds, for the MSR to be destroyed in the world; the LFTR's in-world
        // case below uses the same budget.
        MsrTests.msrCanBeDestroyed(helper);
    }

    @GameTest(template = "chemworks", timeoutTicks = 8000, batch = "destruction")
    public static void lftrIsDestroyedInTheWorld(GameTestHelper helper) {
        LftrTests.lftrCanBeDestroyed(helper);
    }

    // --- PowerTests -----------------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void solarPanelsMakePowerAtNoon(GameTestHelper helper) {
        // The power cases run in "empty" or "large" with budgets of 100 to 600 ticks.
        PowerTests.solarPanelsMakePowerAtNoon(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void trackerFollowsTheSun(GameTestHelper helper) {
        PowerTests.trackerFollowsTheSun(helper);
    }

    @GameTest(template = "large", timeoutTicks = 400)
    public static void heliostatsHeatTheReceiver(GameTestHelper helper) {
        // Heliostats use "large", like the geothermal case, so the receiver and its mirrors fit
        // inside the test bounds.
        PowerTests.heliostatsHeatTheReceiver(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void thermoelectricRunsOnLavaAndIce(GameTestHelper helper) {
        PowerTests.thermoelectricRunsOnLavaAndIce(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void stirlingBurnsCoal(GameTestHelper helper) {
        PowerTests.stirlingBurnsCoal(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void electrolysisFeedsAFuelCell(GameTestHelper helper) {
        PowerTests.electrolysisFeedsAFuelCell(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 600)
    public static void gasTurbineSpoolsUp(GameTestHelper helper) {
        PowerTests.gasTurbineSpoolsUp(helper);
    }

    @GameTest(template = "large", timeoutTicks = 300)
    public static void geothermalRaisesSteam(GameTestHelper helper) {
        PowerTests.geothermalRaisesSteam(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void betavoltaicRunsOnTritium(GameTestHelper helper) {
        // 100 ticks, 5 seconds, for the betavoltaic check.
        PowerTests.betavoltaicRunsOnTritium(helper);
    }

    // --- RadiationTests -------------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 40)
    public static void concreteShieldsCorium(GameTestHelper helper) {
        // 40 ticks, two seconds, is the shortest radiation budget here.
        RadiationTests.concreteShieldsCorium(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rtgRunsOnStrontium(GameTestHelper helper) {
        RadiationTests.rtgRunsOnStrontium(helper);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void strontiumComesOutOfWaste(GameTestHelper helper) {
        // The longest radiation budget, 400 ticks, goes to getting strontium out of waste, more
        // than the 100 the RTG itself is given.
        RadiationTests.strontiumComesOutOfWaste(helper);
    }
}
