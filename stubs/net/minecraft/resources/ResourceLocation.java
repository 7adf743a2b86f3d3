package net.minecraft.resources;

/** Stand-in for the game's namespaced id. */
public record ResourceLocation(String namespace, String path) {
    /**
     * Any namespace or path is accepted here, while the game throws on characters that are not
     * allowed.
     */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
