/*
 * Reads the Operator's Manual from a bundled JSON resource and lays it out as one flat list of
 * physical pages. load() parses chapters through chapter(), element() and stack(), then passes
 * them to the constructor, which builds the contents pages followed by every chapter's pages.
 * Every path through load() returns a Manual: a missing or unreadable resource gives one with no
 * chapters. Each page records its chapter, so firstPage can map a chapter id back to a page index.
 */
package dev.criticality.client.guide;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.criticality.Criticality;
import dev.criticality.platform.Ids;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Content model for the Operator's Manual, loaded from a JSON resource. */
public final class Manual {

    /**
     * Only this one language path is read; load() never picks another.
     */
    private static final ResourceLocation LOCATION = Criticality.id("guide/en_us/manual.json");
    /**
     * The constructor splits the chapter list into contents pages holding at most this many links
     * each.
     */
    static final int LINKS_PER_PAGE = 9;

    private final String title;
    private final List<Chapter> chapters;
    /**
     * Built only in the constructor; a page's index here plus one is the number the screen prints
     * on it.
     */
    private final List<Page> pages = new ArrayList<>();

    /** One renderable page element; laid out top-to-bottom. */
    public sealed interface Element permits Heading, Paragraph, ItemRow, RecipeRef, ChapterLink {}

    public record Heading(String text) implements Element {}

    public record Paragraph(String text) implements Element {}

    /** A run of items, wrapped across rows of the page inset. */
    public record ItemRow(List<ItemStack> items) implements Element {}

    /** A recipe, looked up by id when drawn. */
    public record RecipeRef(ResourceLocation id) implements Element {}

    /** A table-of-contents link; long titles are scaled down. */
    public record ChapterLink(Chapter chapter) implements Element {}

    /** One physical page; {@code chapter} is null on contents pages. */
    public record Page(@Nullable Chapter chapter, List<Element> elements) {}

    public record Chapter(String id, String title, ItemStack icon, List<List<Element>> pages) {}

    private Manual(String title, List<Chapter> chapters) {
        this.title = title;
        this.chapters = chapters;

        // Contents pages come first, nine links each; every chapter then starts on a left
        // page, padded with a blank page where needed.
        for (int first = 0; first < Math.max(1, chapters.size()); first += LINKS_PER_PAGE) {
            List<Element> contents = new ArrayList<>();
            contents.add(new Heading(first == 0 ? title : "Contents"));
            // subList is clamped to the list size. With 0 chapters the single contents page holds
            // only its heading, and with 10 chapters the second contents page holds one link.
            for (Chapter chapter : chapters.subList(first, Math.min(chapters.size(), first + LINKS_PER_PAGE))) {
                contents.add(new ChapterLink(chapter));
            }
            pages.add(new Page(null, contents));
        }
        for (Chapter chapter : chapters) {
            // An odd size means the next page would be a right page, so a blank page goes in
            // first. The blank copies the previous page's chapter (null after contents), so
            // firstPage never finds the next chapter early. For example, 3 chapters give one
            // contents page, a blank at index 1 and the first chapter from index 2. If that
            // chapter has 3 pages, another blank at index 5 moves the next chapter to 6.
            if (pages.size() % 2 == 1) pages.add(new Page(pages.get(pages.size() - 1).chapter(), List.of()));
            for (List<Element> elements : chapter.pages()) pages.add(new Page(chapter, elements));
        }
    }

    public String title() { return title; }

    public List<Chapter> chapters() { return chapters; }

    /** Every page of the one flow, contents first. */
    public List<Page> pages() { return pages; }

    /** The first physical page where {@code chapterId} begins, {@code 0} when unknown. */
    public int firstPage(String chapterId) {
        // Scans from the front, so the chapter's first page is the one returned.
        for (int i = 0; i < pages.size(); i++) {
            Chapter chapter = pages.get(i).chapter();
            if (chapter != null && chapter.id().equals(chapterId)) return i;
        }
        // Page 0 is the first contents page, so an unknown id lands on the table of contents.
        return 0;
    }

    public static Manual load() {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(LOCATION);
        if (resource.isEmpty()) {
            Criticality.LOG.warn("The Operator's Manual is missing: {}", LOCATION);
            return new Manual("Operator's Manual", List.of());
        }
        try (Reader reader = resource.get().openAsReader()) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            List<Chapter> chapters = new ArrayList<>();
            // Any malformed entry throws, and the catch below then discards every chapter, not
            // only the bad one.
            for (JsonElement entry : root.getAsJsonArray("chapters")) chapters.add(chapter(entry.getAsJsonObject()));
            return new Manual(root.get("title").getAsString(), chapters);
        } catch (Exception e) {
            Criticality.LOG.error("Could not read the Operator's Manual from {}", LOCATION, e);
            return new Manual("Operator's Manual", List.of());
        }
    }

    /**
     * Each JSON page is an array of element objects. Elements that element() cannot map are
     * skipped, so a page can end up empty. id, title and icon are required; a missing one throws
     * into load()'s catch.
     */
    private static Chapter chapter(JsonObject json) {
        List<List<Element>> pages = new ArrayList<>();
        for (JsonElement pageJson : json.getAsJsonArray("pages")) {
            List<Element> elements = new ArrayList<>();
            for (JsonElement elementJson : pageJson.getAsJsonArray()) {
                Element element = element(elementJson.getAsJsonObject());
                if (element != null) elements.add(element);
            }
            pages.add(elements);
        }
        return new Chapter(
                json.get("id").getAsString(),
                json.get("title").getAsString(),
                stack(json.get("icon").getAsString()),
                pages);
    }

    private static @Nullable Element element(JsonObject json) {
        // Keys are tested in a fixed order, so an object with both "heading" and "text" becomes a
        // Heading only.
        if (json.has("heading")) return new Heading(json.get("heading").getAsString());
        if (json.has("text")) return new Paragraph(json.get("text").getAsString());
        if (json.has("items")) {
            List<ItemStack> items = new ArrayList<>();
            JsonArray ids = json.getAsJsonArray("items");
            for (JsonElement id : ids) {
                ItemStack stack = stack(id.getAsString());
                // An id that fails to parse gives an empty stack and is left out, so the row can
                // be shorter than the JSON array, or empty.
                if (!stack.isEmpty()) items.add(stack);
            }
            return new ItemRow(items);
        }
        if (json.has("recipe")) {
            ResourceLocation id = Ids.tryParse(json.get("recipe").getAsString());
            // An unparseable id drops the element. A parseable one is kept whether or not the
            // recipe exists, and the screen prints a notice when drawing it.
            return id == null ? null : new RecipeRef(id);
        }
        return null;
    }

    private static ItemStack stack(String id) {
        ResourceLocation location = Ids.tryParse(id);
        // Returns EMPTY when Ids.tryParse gives null. Chapter icons keep that empty stack, and the
        // screen draws placeholder() in its place.
        return location == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(location));
    }

    /** Stand-in icon for chapters whose icon is empty. */
    static ItemStack placeholder() {
        return new ItemStack(Items.BOOK);
    }
}
