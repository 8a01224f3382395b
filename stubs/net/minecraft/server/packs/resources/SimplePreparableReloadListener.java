// Stand-in for Minecraft's SimplePreparableReloadListener: a reload in two steps, prepare then apply.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    private static final ProfilerFiller PROFILER = new ProfilerFiller() {
    };

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);

    /** Runs both steps at once, on the calling thread. */
    @Override
    public final void reload(ResourceManager manager) {
        apply(prepare(manager, PROFILER), manager, PROFILER);
    }
}
