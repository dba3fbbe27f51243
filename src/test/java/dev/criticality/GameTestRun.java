package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.stream.Collectors;

import standin.GameTestRunner;
import standin.Launcher;

/** Runs GameTests by name through the stand-in's runner, on the server booted once per JVM. */
final class GameTestRun {
    private GameTestRun() {
    }

    /** Fails with the name and message of every named GameTest that did not pass. */
    static void assertPass(String... names) {
        // Run on the one server booted for the JVM.
        List<GameTestRunner.Result> results = GameTestRunner.run(Launcher.boot(false), List.of(names));
        String failed = results.stream().filter(r -> !r.passed())
                .map(r -> r.name() + ": " + r.message()).collect(Collectors.joining("\n"));
        // Lists every failing test at once, with its message.
        if (!failed.isEmpty()) fail("GameTests failed:\n" + failed);
        // Catches names the runner did not run, which would not show up as failures.
        assertEquals(names.length, results.size(), "GameTests run");
    }
}
