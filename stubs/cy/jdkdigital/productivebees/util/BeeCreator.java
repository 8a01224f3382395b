// Stand-in for Productive Bees' BeeCreator: finds the spawn egg of a bee species.
package cy.jdkdigital.productivebees.util;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public final class BeeCreator {
    private static final ResourceLocation VANILLA_BEE = ResourceLocation.withDefaultNamespace("bee");
    private static final ResourceLocation CONFIGURABLE_EGG =
            ResourceLocation.fromNamespaceAndPath("productivebees", "spawn_egg_configurable_bee");

    private BeeCreator() {
    }

    /**
     * The vanilla bee egg for minecraft:bee; a species' own egg item (namespace:spawn_egg_path) when
     * registered; else, for a configurable species with loaded data, the configurable egg carrying
     * the species as its entity data type. Empty when none applies.
     */
    public static ItemStack getSpawnEgg(ResourceLocation species) {
        if (species == null) {
            return ItemStack.EMPTY;
        }
        if (species.equals(VANILLA_BEE)) {
            return new ItemStack(Items.BEE_SPAWN_EGG);
        }
        Optional<Item> own = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath(species.getNamespace(), "spawn_egg_" + species.getPath()));
        if (own.isPresent()) {
            return new ItemStack(own.get());
        }
        Optional<Item> configurable = BuiltInRegistries.ITEM.getOptional(CONFIGURABLE_EGG);
        if (configurable.isEmpty() || BeeReloadListener.INSTANCE.getData(species) == null) {
            return ItemStack.EMPTY;
        }
        CompoundTag data = new CompoundTag();
        data.putString("id", "productivebees:configurable_bee");
        data.putString("type", species.toString());
        ItemStack egg = new ItemStack(configurable.get());
        egg.set(DataComponents.ENTITY_DATA, CustomData.of(data));
        return egg;
    }
}
