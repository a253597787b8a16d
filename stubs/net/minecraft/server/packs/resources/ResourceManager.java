// Stand-in for Minecraft's ResourceManager: a resource provider; CLASS_PATH reads assets/<namespace>/<path> from the class path.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
    /** Client assets as a real client would see them: assets/<namespace>/<path> on the class path. */
    ResourceManager CLASS_PATH = location -> {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return loader.getResource(path) == null ? Optional.empty() : Optional.of(new Resource(() -> loader.getResourceAsStream(path)));
    };

    enum Empty implements ResourceManager {
        INSTANCE;
        @Override public Optional<Resource> getResource(ResourceLocation location) { return Optional.empty(); }
    }
}
