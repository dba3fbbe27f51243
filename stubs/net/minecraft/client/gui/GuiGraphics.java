// Stand-in for Minecraft's GuiGraphics (no pixels here): records every string drawn, with its on-screen position after
// the pose; fills, blits, items and tooltips draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.joml.Vector3f;

public class GuiGraphics {
    /** A string drawn: its text and where it landed on screen (pose applied). */
    public record Text(String text, int x, int y) {}

    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<Text> strings = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public PoseStack pose() {
        return pose;
    }

    /** Draws what is batched; nothing is. */
    public void flush() {
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void blit(int x, int y, int z, int width, int height, TextureAtlasSprite sprite,
            float red, float green, float blue, float alpha) {
    }

    /** Records the string; returns the x just past its end. */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // Colour and shadow are ignored; only the text and its transformed position are kept.
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        strings.add(new Text(text, Math.round(at.x()), Math.round(at.y())));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int centreX, int y, int color) {
        drawString(font, text, centreX - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int centreX, int y, int color) {
        drawCenteredString(font, text.getString(), centreX, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /** The stack's count, drawn at the slot's corner when above one. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFFFF, true);
        }
    }

    /** An item's tooltip: its name, then the lines its item adds. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.getHoverName());
        stack.getItem().appendHoverText(stack, new Item.TooltipContext() {}, lines, new TooltipFlag() {});
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    /** Tooltip lines are drawn as text beside the cursor. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            // Lines are not moved to stay on screen, unlike Minecraft's tooltip, which shifts to
            // fit.
            drawString(font, lines.get(i), mouseX + 12, mouseY - 12 + i * font.lineHeight, 0xFFFFFFFF, true);
        }
    }

    /** Every string drawn so far, in order. */
    public List<Text> strings() {
        return Collections.unmodifiableList(strings);
    }

    /** The text of every string drawn so far, in order. */
    public List<String> texts() {
        return strings.stream().map(Text::text).toList();
    }
}
