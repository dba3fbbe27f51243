/*
 * Runs the meltdown and destruction GameTests on the shared server in one call, failing with each
 * failed test's name and message.
 */
package dev.criticality;

import org.junit.jupiter.api.Test;

/** Meltdowns and destruction: their GameTests pass. */
class MeltdownGameTestsTest {
    @Test
    void meltdownGameTestsPass() {
        // A name not registered as a GameTest also fails, because assertPass checks that as many
        // tests ran as were named.
        GameTestRun.assertPass(
                "theTierFollowsTheCoolant", "shieldingSoaksUpABlast", "aMeltdownCratersAndTakesTheControllerWithIt",
                "graphitePileCanBeDestroyed", "trigaCanBeDestroyed", "pwrCanBeDestroyed", "bwrCanBeDestroyed",
                "canduCanBeDestroyed", "rbmkCanBeDestroyed", "magnoxCanBeDestroyed", "agrCanBeDestroyed",
                "htgrCanBeDestroyed", "microreactorCanBeDestroyed", "msrCanBeDestroyed", "lftrCanBeDestroyed",
                "sfrCanBeDestroyed", "lfrCanBeDestroyed", "trigaIsDestroyedInTheWorld", "pwrIsDestroyedInTheWorld",
                "msrIsDestroyedInTheWorld", "lftrIsDestroyedInTheWorld");
    }
}
