// Stand-in for Minecraft's BlockPosArgument (the host is not available here): three whole
// coordinates, each a number, "~" or "~n" relative to the source's block position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    /** The position, refused when it is outside the world's height or not loaded. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        ServerLevel level = context.getSource().getLevel();
        // Only height is checked here, and before loading; the game checks loading first and also
        // refuses x or z past its horizontal world limit.
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            throw new CommandSyntaxException("That position is out of this world!");
        }
        if (!level.isLoaded(pos)) throw new CommandSyntaxException("That position is not loaded");
        return pos;
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Part x = part(reader);
        expectSpace(reader);
        Part y = part(reader);
        expectSpace(reader);
        Part z = part(reader);
        return source -> {
            BlockPos at = BlockPos.containing(source.getPosition());
            return new BlockPos(x.resolve(at.getX()), y.resolve(at.getY()), z.resolve(at.getZ()));
        };
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader);
        }
        reader.skip();
    }

    private record Part(boolean relative, int value) {
        int resolve(int base) {
            return relative ? base + value : value;
        }
    }

    private static Part part(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw new CommandSyntaxException("Expected integer", reader);
        // Only absolute and ~ parts are read here; the game also accepts ^ local coordinates,
        // which fail here as a bad integer.
        if (reader.peek() == '~') {
            reader.skip();
            if (!reader.canRead() || reader.peek() == ' ') return new Part(true, 0);
            return new Part(true, reader.readInt());
        }
        return new Part(false, reader.readInt());
    }
}
