// Stand-in for Minecraft's ResourceManager (the host is not available here): finds the client's pack
// files by id on the classpath, under assets/.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager ASSETS = id -> {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    };

    Optional<Resource> getResource(ResourceLocation id);

    /** The client's resources: assets/ on the classpath. */
    static ResourceManager classpath() {
        return ASSETS;
    }
}
