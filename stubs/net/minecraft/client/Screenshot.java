// Stand-in for Minecraft's Screenshot (no pixels here): says that no screenshot was taken.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        // Writes no file, unlike Minecraft, which saves the frame as a PNG and reports where.
        messages.accept(Component.literal("No screenshot " + name + ": the stand-in client draws no pixels"));
    }
}
