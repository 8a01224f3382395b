// Stand-in for Minecraft's ItemProperties: item model properties registered per item.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static ClampedItemPropertyFunction register(Item item, ResourceLocation name, ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(name, property);
        return property;
    }

    /**
     * Only per-item properties are found here, while Minecraft first checks its generic properties
     * such as damage.
     */
    public static ItemPropertyFunction getProperty(ItemStack stack, ResourceLocation name) {
        var properties = PROPERTIES.get(stack.getItem());
        return properties == null ? null : properties.get(name);
    }
}
