/*
 * Types the mod's criticality commands into the booted server and checks the result codes, the
 * lines sent back, the blocks left in the world and the tab completions. type runs one command
 * from a new console source and gathers its replies. placed counts how much of a blueprint stands
 * where a build would put it. completions asks the dispatcher what a client's tab key would get.
 * Each test builds at its own x, so counts of placed blocks are not spoiled by other builds.
 */
package dev.criticality;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** {@code /criticality blueprints}, {@code build} and {@code fuel}, typed at the console of the launcher's server. */
class CommandJobsTest {

    /** What a typed command gave back: its result and the text of every line it sent. */
    record Typed(int result, List<String> lines) {
    }

    /**
     * A new console source per call, so the lines gathered are those this command sent; the result
     * is the command's integer return value.
     */
    static Typed type(String command) {
        MinecraftServer server = Launcher.boot(false);
        CommandSourceStack console = server.createCommandSourceStack();
        int result = server.getCommands().performPrefixedCommand(console, command);
        return new Typed(result, console.messages().stream().map(m -> m.text().getString()).toList());
    }

    /** How many of the blueprint's blocks stand in the overworld where a build at anchor/facing puts them. */
    static int placed(String id, BlockPos anchor, Direction facing) {
        ServerLevel level = Launcher.boot(false).overworld();
        Blueprint blueprint = Blueprints.byId(id);
        BlockPos origin = blueprint.origin(anchor, facing);
        // A position counts when its block matches the entry's block, whatever its properties; 0
        // means nothing was built there, and entries().size() means all of it was.
        return (int) blueprint.entries().stream()
                .filter(e -> level.getBlockState(Blueprint.toWorld(e.pos(), origin, facing)).is(e.state().getBlock()))
                .count();
    }

    /** The completions the server's dispatcher offers for a line, as a client's tab key asks for them. */
    static List<String> completions(String line) {
        MinecraftServer server = Launcher.boot(false);
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Parses the line as the console would, then join blocks until the suggestions are ready.
        return dispatcher.getCompletionSuggestions(dispatcher.parse(line, server.createCommandSourceStack()))
                .join().getList().stream().map(Suggestion::text).toList();
    }

    @Test
    void blueprintsListsEveryDesignAndCountsThem() {
        Typed typed = type("/criticality blueprints");
        // The result equals the blueprint count, and the lines are one header plus one per
        // blueprint: 1 + 18 = 19, each as "id: name, a × b × c".
        assertEquals(18, typed.result());
        assertEquals("18 blueprints:", typed.lines().get(0));
        assertEquals(19, typed.lines().size());
        assertTrue(typed.lines().contains("pwr: Pressurized Water Reactor, 15 × 17 × 15"), typed.lines().toString());
        assertTrue(typed.lines().contains("lfr: Lead-cooled Fast Reactor, 37 × 24 × 29"), typed.lines().toString());
    }

    @Test
    void buildPlacesFormsAndFuels() {
        // A fuelled build returns 1 and replies with exactly these four lines in order, then every
        // blueprint block must stand east-facing at the anchor.
        Typed typed = type("/criticality build pwr 1000 64 0 east fuelled");
        assertEquals(1, typed.result());
        assertEquals(List.of("Built Pressurized Water Reactor at 1000, 64, 0 facing east",
                "Loaded 36 × PWR Fuel Assembly",
                "Loop charged with Pressurized Water",
                "Next: connect the steam plant, then open the controller and raise the rods."), typed.lines());
        assertEquals(Blueprints.byId("pwr").entries().size(), placed("pwr", new BlockPos(1000, 64, 0), Direction.EAST));
    }

    @Test
    void buildRefusesBadArgumentsAndPlacesNothing() {
        BlockPos anchor = new BlockPos(1100, 64, 0);
        // Each bad argument (blueprint, facing, mode) returns 0 with a single line naming the
        // problem.
        assertEquals(new Typed(0, List.of("Unknown blueprint: reactor")), type("/criticality build reactor 1100 64 0 north"));
        assertEquals(new Typed(0, List.of("Not a horizontal facing: up")), type("/criticality build pwr 1100 64 0 up"));
        assertEquals(new Typed(0, List.of("Unknown mode: half (use fuelled or empty)")),
                type("/criticality build pwr 1100 64 0 north half"));
        assertEquals(0, placed("pwr", anchor, Direction.NORTH));
        // Ten blocks below the build height leaves too little room for the PWR, so the build is
        // refused and nothing is placed at that anchor either.
        int top = Launcher.boot(false).overworld().getMaxBuildHeight();
        assertEquals(new Typed(0, List.of("Pressurized Water Reactor does not fit in the world here")),
                type("/criticality build pwr 1100 " + (top - 10) + " 0 north"));
        assertEquals(0, placed("pwr", new BlockPos(1100, top - 10, 0), Direction.NORTH));
    }

    @Test
    void fuelPrimesABuiltReactorThroughItsCasing() {
        // Built empty, so the fuel command that follows has something to load.
        assertEquals(1, type("/criticality build pwr 1200 64 0 north empty").result());
        Blueprint pwr = Blueprints.byId("pwr");
        BlockPos casing = Blueprint.toWorld(pwr.entries().get(0).pos(), // a reactor_casing block
                pwr.origin(new BlockPos(1200, 64, 0), Direction.NORTH), Direction.NORTH);
        Typed fuelled = type("/criticality fuel " + casing.getX() + " " + casing.getY() + " " + casing.getZ());
        assertEquals(1, fuelled.result());
        assertEquals("Loaded 36 × PWR Fuel Assembly", fuelled.lines().get(0));
        // A turbine's casing belongs to a structure, but not to a reactor.
        assertEquals(1, type("/criticality build small_turbine 1300 64 0 north").result());
        // The turbine's origin holds one of its structure blocks, so the fuel command reaches a
        // formed structure that is not a reactor and returns 0.
        BlockPos turbine = Blueprints.byId("small_turbine").origin(new BlockPos(1300, 64, 0), Direction.NORTH);
        assertEquals(new Typed(0, List.of("No reactor at " + turbine.getX() + ", 64, " + turbine.getZ())),
                type("/criticality fuel " + turbine.getX() + " 64 " + turbine.getZ()));
    }

    @Test
    void buildSuggestsBlueprintsFacingsAndModes() {
        // Blueprint suggestions come in the order Blueprints.all lists them; facings list the four
        // horizontal ones, and modes offer fuelled before empty.
        assertEquals(Blueprints.all().stream().map(Blueprint::id).toList(), completions("criticality build "));
        assertEquals(List.of("north", "south", "east", "west"), completions("criticality build pwr 0 64 0 "));
        assertEquals(List.of("fuelled", "empty"), completions("criticality build pwr 0 64 0 north "));
    }

    @Test
    void aPlayerWithoutPermissionTwoIsRefusedAndNothingIsBuilt() {
        MinecraftServer server = Launcher.boot(false);
        // A new player joined this way holds no operator level, so the build must return 0.
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Visitor");
        server.getPlayerList().placeNewPlayer(player);
        try {
            assertEquals(0, server.getCommands().performPrefixedCommand(player.createCommandSourceStack(),
                    "/criticality build pwr 1400 64 0 north"));
        } finally {
            // Removed even if the assertion fails, so no player stays on the server for later
            // tests.
            server.getPlayerList().remove(player);
        }
        // Checked after the refusal: no blueprint block may stand at the anchor.
        assertEquals(0, placed("pwr", new BlockPos(1400, 64, 0), Direction.NORTH));
    }
}
