// Stand-in for NeoForge's ItemCapability: a named capability of item stacks, answered by the providers of the stack's item.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private static final Map<ResourceLocation, ItemCapability<?, ?>> CAPABILITIES = new HashMap<>();

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        ItemCapability<?, ?> existing = CAPABILITIES.get(name);
        if (existing != null) {
            if (existing.typeClass != typeClass || existing.contextClass != contextClass)
                throw new IllegalArgumentException("Item capability " + name + " already exists with other classes");
            return (ItemCapability<T, C>) existing;
        }
        ItemCapability<T, C> created = new ItemCapability<>(name, typeClass, contextClass);
        CAPABILITIES.put(name, created);
        return created;
    }

    /** A capability queried without context. */
    public static <T> ItemCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public ResourceLocation name() {
        return name;
    }

    synchronized void addProvider(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    /** The first non-null answer of the providers registered for the stack's item; null for an empty stack. */
    public T getCapability(ItemStack stack, C context) {
        if (stack == null || stack.isEmpty()) return null;
        List<ICapabilityProvider<ItemStack, C, T>> forItem;
        synchronized (this) {
            forItem = List.copyOf(providers.getOrDefault(stack.getItem(), List.of()));
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : forItem) {
            T found = provider.getCapability(stack, context);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public String toString() {
        return "ItemCapability[" + name + "]";
    }
}
