/*
 * Serialises each known blueprint's size and block placements as hand-built JSON, one file per
 * blueprint id, under a blueprints directory relative to the working directory. dumpAll creates
 * the directory and then calls dump for each blueprint. Any write failure stops the loop and
 * surfaces as an IllegalStateException, and files already written stay in place.
 */
package dev.criticality.test;

import dev.criticality.Criticality;
import dev.criticality.multiblock.Blueprint;
import dev.criticality.multiblock.Blueprints;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Writes out the geometry of every blueprint the mod knows, one JSON file per
 * blueprint, for anything that wants to draw or reason about a structure
 * without loading the game.
 */
public final class BlueprintDump {

    private BlueprintDump() {
    }

    /** Writes every known blueprint to {@code blueprints/} in the working directory. */
    public static void dumpAll() {
        final Path dir = Path.of("blueprints");
        try {
            Files.createDirectories(dir);
            // Each file is named by the blueprint id, so a second blueprint with the same id would
            // overwrite the first.
            for (final var blueprint : Blueprints.all()) {
                dump(blueprint, dir.resolve(blueprint.id() + ".json"));
            }
            Criticality.LOG.info("[dump] wrote {} blueprints to {}",
                    Blueprints.all().size(), dir.toAbsolutePath());
        } catch (final IOException e) {
            throw new IllegalStateException("could not write the blueprint dump", e);
        }
    }

    private static void dump(final Blueprint blueprint, final Path file) throws IOException {
        try (Writer out = Files.newBufferedWriter(file)) {
            out.write("{\n");
            out.write("  \"id\": \"" + blueprint.id() + "\",\n");
            out.write("  \"width\": " + blueprint.width() + ",\n");
            out.write("  \"height\": " + blueprint.height() + ",\n");
            out.write("  \"depth\": " + blueprint.depth() + ",\n");
            out.write("  \"blocks\": [\n");
            // Tracks whether a separator is needed, so commas go between entries and none trails
            // the last one; a blueprint with no entries yields an empty blocks array.
            boolean first = true;
            for (final var entry : blueprint.entries()) {
                // Each block is written by its registry key, taken from the state's block, so
                // block-state properties are not part of the output.
                final String id = BuiltInRegistries.BLOCK.getKey(entry.state().getBlock()).toString();
                if (!first) {
                    out.write(",\n");
                }
                first = false;
                // Each entry is a four-element array: x, y and z as stored in the blueprint, then
                // the block id.
                out.write("    [" + entry.pos().getX() + ", " + entry.pos().getY()
                        + ", " + entry.pos().getZ() + ", \"" + id + "\"]");
            }
            out.write("\n  ]\n}\n");
        }
    }
}
