/*
 * Registers an operator-only /criticality command tree with three branches: listing blueprints,
 * building one, and fuelling a reactor. A build turns its arguments into an anchor, a horizontal
 * facing and a fuel mode, and works out the rotated footprint. It refuses if that footprint leaves
 * the world's height range or touches unloaded chunks; otherwise it clears the footprint to air,
 * places the blueprint, and asks its controller to form and, for reactors, to prime. Results
 * travel as an Outcome whose lines are sent as success or failure. Fuelling locates a reactor
 * controller, forms it if needed, and reuses the same priming report.
 */
package dev.criticality.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;
import dev.criticality.multiblock.Bounds;
import dev.criticality.multiblock.StructureControllerBlockEntity;
import dev.criticality.multiblock.StructureError;
import dev.criticality.multiblock.StructureRegistry;
import dev.criticality.platform.Platform;
import dev.criticality.reactor.DirectCycleSink;
import dev.criticality.reactor.FastBreederSink;
import dev.criticality.reactor.HeatSink;
import dev.criticality.reactor.MoltenSaltSink;
import dev.criticality.reactor.PoolSink;
import dev.criticality.reactor.ReactorControllerBlockEntity;
import dev.criticality.reactor.SteamGeneratorSink;
import dev.criticality.reactor.StirlingSink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Debug commands for pulling multiblock structures into existence and
 * fuelling them up, so none of that needs 100+ individual {@code /setblock}s.
 * Everything builds from {@link dev.criticality.multiblock.Blueprints},
 * rotated for the facing you ask for, and then goes through the same
 * {@code formNow()} a player-built core would.
 */
public final class CriticalityCommand {
    private CriticalityCommand() {
    }

    /**
     * The mode words are both offered as suggestions and compared against in build; the word
     * argument itself accepts any word, so build still has to check the typed value.
     */
    private static final String FUELLED = "fuelled";
    private static final String EMPTY = "empty";
    private static final List<String> FACINGS = List.of("north", "south", "east", "west");

    /**
     * Suggestions read Blueprints.all() each time they are requested, so they list whatever
     * blueprints exist at that moment.
     */
    private static final SuggestionProvider<CommandSourceStack> BLUEPRINTS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    Blueprints.all().stream().map(Blueprint::id), builder);
    private static final SuggestionProvider<CommandSourceStack> FACING_NAMES =
            (context, builder) -> SharedSuggestionProvider.suggest(FACINGS, builder);
    private static final SuggestionProvider<CommandSourceStack> MODES =
            (context, builder) -> SharedSuggestionProvider.suggest(List.of(FUELLED, EMPTY), builder);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each executes call passes flags saying which optional trailing arguments were given, so
        // one build method serves all four lengths of the command; permission level 2 restricts
        // the whole tree.
        dispatcher.register(Commands.literal("criticality")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("blueprints")
                        .executes(context -> list(context.getSource())))
                .then(Commands.literal("build")
                        .then(Commands.argument("blueprint", StringArgumentType.word())
                                .suggests(BLUEPRINTS)
                                .executes(context -> build(context, false, false, false))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(context -> build(context, true, false, false))
                                        .then(Commands.argument("facing", StringArgumentType.word())
                                                .suggests(FACING_NAMES)
                                                .executes(context -> build(context, true, true, false))
                                                .then(Commands.argument("mode", StringArgumentType.word())
                                                        .suggests(MODES)
                                                        .executes(context -> build(context, true, true, true)))))))
                .then(Commands.literal("fuel")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> fuel(context.getSource(),
                                        BlockPosArgument.getLoadedBlockPos(context, "pos"))))));
    }

    /**
     * Sends a header with the count, then one line per blueprint, and returns the count as the
     * command result.
     */
    private static int list(CommandSourceStack source) {
        List<Blueprint> all = Blueprints.all();
        source.sendSuccess(() -> Component.translatable("commands.criticality.blueprints", all.size()), false);
        for (Blueprint blueprint : all) {
            source.sendSuccess(() -> Component.translatable("commands.criticality.blueprints.entry",
                    blueprint.id(), blueprint.name(), blueprint.width(), blueprint.height(), blueprint.depth()), false);
        }
        return all.size();
    }

    /**
     * Linear scan with an exact, case-sensitive id match; if two blueprints shared an id, the
     * first in Blueprints.all() would win.
     */
    private static @Nullable Blueprint find(String id) {
        for (Blueprint blueprint : Blueprints.all()) {
            if (blueprint.id().equals(id)) {
                return blueprint;
            }
        }
        return null;
    }

    /**
     * Fills in defaults for omitted arguments, then hands over to the source-level build.
     */
    private static int build(CommandContext<CommandSourceStack> context, boolean hasPos,
            boolean hasFacing, boolean hasMode) {
        CommandSourceStack source = context.getSource();
        String id = StringArgumentType.getString(context, "blueprint");
        Blueprint blueprint = find(id);
        if (blueprint == null) {
            source.sendFailure(Component.translatable("commands.criticality.unknown_blueprint", id));
            return 0;
        }
        // Default facing comes from the source's yaw, which fromYRot maps to one of the four
        // horizontal directions.
        Direction facing = Direction.fromYRot(source.getRotation().y);
        if (hasFacing) {
            String name = StringArgumentType.getString(context, "facing").toLowerCase(Locale.ROOT);
            // byName returns null for an unknown word, and "up" or "down" do parse but are turned
            // away by the axis check, because only horizontal facings are accepted.
            Direction named = Direction.byName(name);
            if (named == null || named.getAxis() == Direction.Axis.Y) {
                source.sendFailure(Component.translatable("commands.criticality.bad_facing", name));
                return 0;
            }
            facing = named;
        }
        // With no mode argument the structure is fuelled.
        boolean fuelled = true;
        if (hasMode) {
            String mode = StringArgumentType.getString(context, "mode").toLowerCase(Locale.ROOT);
            if (!mode.equals(FUELLED) && !mode.equals(EMPTY)) {
                source.sendFailure(Component.translatable("commands.criticality.bad_mode", mode));
                return 0;
            }
            fuelled = mode.equals(FUELLED);
        }
        // Without a position, the anchor is the block containing the source, moved two blocks
        // toward the facing: standing at (10.3, 64, -5.7) facing north gives (10, 64, -6), then
        // (10, 64, -8).
        BlockPos anchor = hasPos ? BlockPosArgument.getBlockPos(context, "pos")
                : BlockPos.containing(source.getPosition()).relative(facing, 2);
        return build(source, blueprint, anchor, facing, fuelled);
    }

    /**
     * What a build did, and the lines {@code /criticality build} reports
     * about it.
     */
    public record Outcome(boolean built, List<Component> lines) {
    }

    /**
     * Every line of one outcome goes through the same channel, and success lines are broadcast to
     * other operators; the command result is 1 for a build and 0 for a refusal.
     */
    private static int build(CommandSourceStack source, Blueprint blueprint,
            BlockPos anchor, Direction facing, boolean fuelled) {
        Outcome outcome = build(source.getLevel(), blueprint, anchor, facing, fuelled);
        for (Component line : outcome.lines()) {
            if (outcome.built()) {
                source.sendSuccess(() -> line, true);
            } else {
                source.sendFailure(line);
            }
        }
        return outcome.built() ? 1 : 0;
    }

    /**
     * Run a build the same way {@code /criticality build} does, without a
     * command source. {@code formNow()} decides whether the core forms, and
     * fuelling goes through the controller's own {@code prime()}.
     */
    public static Outcome build(ServerLevel level, Blueprint blueprint, BlockPos anchor,
            Direction facing, boolean fuelled) {
        // Both range checks run before anything is cleared, so a refused build leaves the world
        // untouched.
        BlockPos origin = blueprint.origin(anchor, facing);
        Bounds site = site(blueprint, origin, facing);
        // The maximum build height is exclusive, hence the >= comparison against the top corner.
        if (site.min().getY() < level.getMinBuildHeight() || site.max().getY() >= level.getMaxBuildHeight()) {
            return new Outcome(false, List.of(Component.translatable(
                    "commands.criticality.out_of_world", blueprint.name())));
        }
        if (!level.hasChunksAt(site.min(), site.max())) {
            return new Outcome(false, List.of(Component.translatable(
                    "commands.criticality.not_loaded", blueprint.name())));
        }
        // Clear before placing so the build starts from air.
        clear(level, site);
        // Placement must follow the clear, because clear turns every non-air block in the
        // footprint to air.
        blueprint.build(level, origin, facing);

        List<Component> report = new ArrayList<>();
        report.add(Component.translatable("commands.criticality.built", blueprint.name(),
                anchor.getX(), anchor.getY(), anchor.getZ(), facing.getName()));
        // A blueprint with no controller still counts as built, and the report then holds only the
        // built line.
        BlockPos local = blueprint.controller();
        if (local != null) {
            BlockPos controllerPos = Blueprint.toWorld(local, origin, facing);
            // If no structure controller ends up at the computed position, forming and fuelling
            // are skipped without any extra line.
            if (level.getBlockEntity(controllerPos) instanceof StructureControllerBlockEntity controller) {
                // A failed formNow still yields built = true, because the blocks were placed; the
                // reason is appended to the success lines.
                if (!controller.formNow()) {
                    report.add(notFormed(controller));
                } else if (fuelled && controller instanceof ReactorControllerBlockEntity reactor) {
                    report.addAll(prime(reactor));
                }
            }
        }
        return new Outcome(true, report);
    }

    /**
     * {@code /criticality fuel}: primes the reactor at {@code pos}, either its
     * controller itself or a block whose controller the structure registry
     * knows, forming the core first if it is not formed yet.
     */
    private static int fuel(CommandSourceStack source, BlockPos pos) {
        ServerLevel level = source.getLevel();
        // The block at pos counts if it is the controller itself; otherwise the registry is asked,
        // and a null answer falls through to the failure below.
        BlockPos controllerPos = level.getBlockEntity(pos) instanceof ReactorControllerBlockEntity
                ? pos : StructureRegistry.controllerAt(level, pos);
        if (controllerPos == null
                || !(level.getBlockEntity(controllerPos) instanceof ReactorControllerBlockEntity reactor)) {
            source.sendFailure(Component.translatable("commands.criticality.fuel.no_reactor",
                    pos.getX(), pos.getY(), pos.getZ()));
            return 0;
        }
        // A null core is taken to mean the reactor has not formed, so formation is attempted once
        // before priming.
        if (reactor.core() == null && !reactor.formNow()) {
            source.sendFailure(notFormed(reactor));
            return 0;
        }
        for (Component line : prime(reactor)) {
            source.sendSuccess(() -> line, true);
        }
        return 1;
    }

    /**
     * Builds the report in three parts: what fuel went in, what the coolant loop was charged with,
     * and what the player should connect next.
     */
    private static List<Component> prime(ReactorControllerBlockEntity reactor) {
        List<Component> lines = new ArrayList<>();
        ReactorControllerBlockEntity.Primed primed = reactor.prime();
        // prime() hands back the item it actually used, so what we report here
        // is what landed in the core.
        if (primed.item() == null) {
            // A null item leads to the fuel-blocks message. Circulating fuel is checked before
            // pebble bed, so a type flagged as both reports salt.
            lines.add(Component.translatable("commands.criticality.fuelled.blocks"));
        } else if (reactor.reactorType().circulatingFuel) {
            lines.add(Component.translatable("commands.criticality.fuelled.salt", primed.fuel(), primed.item().getDescription()));
        } else if (reactor.reactorType().pebbleBed) {
            lines.add(Component.translatable("commands.criticality.fuelled.pebbles", primed.fuel(), primed.item().getDescription()));
        } else {
            lines.add(Component.translatable("commands.criticality.fuelled.elements", primed.fuel(), primed.item().getDescription()));
        }
        HeatSink sink = reactor.sink();
        // For a fast breeder, the blanket line is added first, and the breeder's inner steam sink
        // then stands in for it in every check below.
        if (sink instanceof FastBreederSink breeder) {
            Item blanket = reactor.reactorType().blanketSalt();
            if (blanket != null) {
                lines.add(Component.translatable("commands.criticality.fuelled.blanket",
                        breeder.assemblyPieces(), blanket.getDescription()));
            }
            sink = breeder.steam();
        }
        // A steam generator reports a charged loop only when its primary capacity is above zero;
        // with zero capacity it falls through to the feedwater line.
        if (sink instanceof SteamGeneratorSink plant && plant.primary().capacity() > 0) {
            lines.add(Component.translatable("commands.criticality.charged.loop", Platform.fluidName(plant.primary().fluid())));
        } else if (sink instanceof SteamGeneratorSink || sink instanceof DirectCycleSink
                || sink instanceof MoltenSaltSink) {
            lines.add(Component.translatable("commands.criticality.charged.feedwater"));
        } else {
            lines.add(Component.translatable("commands.criticality.charged.none"));
        }
        if (sink instanceof StirlingSink) {
            lines.add(Component.translatable("commands.criticality.next.converters"));
        } else if (sink == HeatSink.AIR || sink instanceof PoolSink) {
            lines.add(Component.translatable("commands.criticality.next.panel"));
        } else {
            lines.add(Component.translatable("commands.criticality.next.plant"));
        }
        return lines;
    }

    /**
     * Uses the controller's stored form error for the message and coordinates, with a generic line
     * when none is recorded.
     */
    private static Component notFormed(StructureControllerBlockEntity controller) {
        StructureError error = controller.formError();
        if (error == null) {
            return Component.translatable("commands.criticality.not_formed.unknown");
        }
        return Component.translatable("commands.criticality.not_formed",
                error.message(), error.pos().getX(), error.pos().getY(), error.pos().getZ());
    }

    /**
     * Where a blueprint puts its blocks in the world for a given origin and
     * facing. Rotation swaps which axes the blueprint's width and depth run
     * along, so the two rotated corners are sorted into a min and a max.
     */
    public static Bounds site(Blueprint blueprint, BlockPos origin, Direction facing) {
        // The corners are local (0,0,0) and (width-1, height-1, depth-1), which are inclusive
        // block indices. After rotation, either corner can have the smaller value on any axis,
        // which is why min and max are taken per axis.
        BlockPos a = Blueprint.toWorld(BlockPos.ZERO, origin, facing);
        BlockPos b = Blueprint.toWorld(
                new BlockPos(blueprint.width() - 1, blueprint.height() - 1, blueprint.depth() - 1), origin, facing);
        return new Bounds(
                new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())));
    }

    /**
     * Empty the footprint. {@link Clearable#tryClear} empties a block
     * entity's contents, then the block becomes air without notifying its
     * neighbours and with drops suppressed, so nothing drops anywhere as a
     * side effect of replacing a structure.
     */
    private static void clear(ServerLevel level, Bounds site) {
        BlockState air = Blocks.AIR.defaultBlockState();
        // betweenClosed includes both corners, matching the inclusive bounds from site.
        for (BlockPos pos : BlockPos.betweenClosed(site.min(), site.max())) {
            // Blocks that are already air are skipped, so no needless block updates are made.
            if (level.getBlockState(pos).isAir()) {
                continue;
            }
            // Contents are emptied while the block entity still exists; once setBlock replaces the
            // block, that entity is removed.
            Clearable.tryClear(level.getBlockEntity(pos));
            // Flag 34 is 2 (send the change to clients) plus 32 (suppress drops); flag 1 is left
            // out, so neighbours get no update.
            level.setBlock(pos, air, 34);
        }
    }
}
