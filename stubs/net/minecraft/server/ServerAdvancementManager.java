// Stand-in for Minecraft's ServerAdvancementManager: the server's advancements by id (the host or tests add them).
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    public Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    /** Stand-in loading: adds (or replaces) an advancement, as a data pack would. */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }
}
