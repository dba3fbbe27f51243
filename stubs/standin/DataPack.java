// Stand-in for the host's data and resource packs (the host is not available here): reads the mod's
// resources (and the few vanilla ones the stand-in ships) from the classpath: JSON files, tags with
// "#ns:tag" references resolved, and the en_us lang files.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.neoforged.fml.ModList;

/**
 * Reads JSON files, tags and en_us lang entries straight from classpath resources, keeps each
 * resolved tag for the rest of the run, and rebuilds the lang table whenever the set of loaded mod
 * ids changes.
 */
public final class DataPack {
    private static final Map<TagKey<?>, Set<ResourceLocation>> TAGS = new ConcurrentHashMap<>();
    private static Map<String, String> lang;
    private static Set<String> langNamespaces = Set.of();

    private DataPack() {
    }

    /** A JSON object file such as "data/criticality/recipe/x.json"; null when absent. */
    @Nullable
    public static JsonObject json(String path) {
        URL url = loader().getResource(path);
        if (url == null) return null;
        JsonElement root = parse(url);
        return root.isJsonObject() ? root.getAsJsonObject() : null;
    }

    /**
     * Every JSON file data/<ns>/<dir>/<path>.json on the classpath (directories and jars), by id ns:path
     * (for data the host loads as a whole: worldgen entries, biome modifiers).
     */
    public static Map<ResourceLocation, JsonObject> entries(String dir) {
        Map<ResourceLocation, JsonObject> found = new java.util.TreeMap<>();
        java.util.regex.Pattern name = java.util.regex.Pattern.compile(
                "data/([a-z0-9_.-]+)/" + java.util.regex.Pattern.quote(dir) + "/([a-z0-9_./-]+)\\.json");
        for (java.nio.file.Path root : Launcher.classpath()) {
            for (String file : Launcher.files(root)) {
                java.util.regex.Matcher m = name.matcher(file);
                if (m.matches() && !found.containsKey(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)))) {
                    JsonObject json = json(file);
                    if (json != null) found.put(ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2)), json);
                }
            }
        }
        return found;
    }

    /** Members of a tag: data/<ns>/tags/<dir>/<path>.json from every classpath root, references resolved. */
    public static Set<ResourceLocation> tag(TagKey<?> key) {
        Set<ResourceLocation> cached = TAGS.get(key);
        if (cached != null) return cached;
        Set<ResourceLocation> members = Collections.unmodifiableSet(resolve(key, new LinkedHashSet<>()));
        TAGS.put(key, members);
        return members;
    }

    private static Set<ResourceLocation> resolve(TagKey<?> key, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> members = new LinkedHashSet<>();
        if (!visiting.add(key.location())) return members;
        String dir = Registries.tagsDirPath(key.registry());
        String path = "data/" + key.location().getNamespace() + "/tags/" + dir + "/" + key.location().getPath() + ".json";
        for (URL url : all(path)) {
            JsonObject file = parse(url).getAsJsonObject();
            if (file.has("replace") && file.get("replace").getAsBoolean()) members.clear();
            if (!file.has("values")) continue;
            for (JsonElement value : file.getAsJsonArray("values")) {
                // Ids are added without checking the registry, and the "required" flag of an
                // object entry is ignored, so a missing entry neither fails the tag nor is
                // dropped, unlike the game.
                String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (id.startsWith("#")) {
                    TagKey<?> other = new TagKey<>(key.registry(), ResourceLocation.parse(id.substring(1)));
                    members.addAll(resolve(other, visiting));
                } else {
                    members.add(ResourceLocation.parse(id));
                }
            }
        }
        visiting.remove(key.location());
        return members;
    }

    /** The en_us text for a key from assets/<ns>/lang/en_us.json (minecraft first, then the loaded mods); null when absent. */
    @Nullable
    public static synchronized String translate(String key) {
        Set<String> namespaces = new LinkedHashSet<>(List.of("minecraft"));
        namespaces.addAll(ModList.get().ids());
        if (lang == null || !namespaces.equals(langNamespaces)) {
            Map<String, String> table = new HashMap<>();
            for (String namespace : namespaces) {
                for (URL url : all("assets/" + namespace + "/lang/en_us.json")) {
                    for (Map.Entry<String, JsonElement> e : parse(url).getAsJsonObject().entrySet()) {
                        table.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            }
            lang = table;
            langNamespaces = namespaces;
        }
        return lang.get(key);
    }

    private static ClassLoader loader() {
        return DataPack.class.getClassLoader();
    }

    private static List<URL> all(String path) {
        try {
            List<URL> urls = new ArrayList<>();
            Enumeration<URL> found = loader().getResources(path);
            while (found.hasMoreElements()) urls.add(found.nextElement());
            return urls;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JsonElement parse(URL url) {
        try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + url, e);
        }
    }
}
