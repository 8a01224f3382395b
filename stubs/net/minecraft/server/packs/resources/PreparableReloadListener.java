// Stand-in for Minecraft's PreparableReloadListener: something that reloads when resources change.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Reloads from the manager at once, on the calling thread. */
    void reload(ResourceManager manager);
}
