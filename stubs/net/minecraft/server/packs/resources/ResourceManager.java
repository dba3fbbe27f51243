// Stand-in for Minecraft's ResourceManager (the host is not available here): finds pack files by id
// on the classpath, under assets/ (client resources) or data/ (server data).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager ASSETS = id -> find("assets", id);
    ResourceManager DATA = id -> find("data", id);

    Optional<Resource> getResource(ResourceLocation id);

    /** The client's resources: assets/ on the classpath. */
    static ResourceManager classpath() {
        return ASSETS;
    }

    private static Optional<Resource> find(String root, ResourceLocation id) {
        URL url = ResourceManager.class.getClassLoader().getResource(root + "/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
