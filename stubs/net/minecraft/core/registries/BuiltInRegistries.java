// Stand-in for Minecraft's BuiltInRegistries: the registries of built-in content, listed in REGISTRY by key.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Instrument;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla content (Items, Blocks, Fluids) registers itself at its class init. To stay clear of
 * circular class init (Blocks -> registry -> Items -> Blocks), this class touches none of them while
 * it initialises: ITEM, BLOCK, FLUID and SOUND_EVENT touch Items, Blocks, Fluids and SoundEvents on
 * their first read instead.
 */
public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final DefaultedRegistry<Fluid> FLUID = add(new DefaultedRegistry<>("empty", Registries.FLUID),
            () -> touch(Fluids.EMPTY));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedRegistry<>("air", Registries.BLOCK),
            () -> touch(Blocks.AIR));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedRegistry<>("air", Registries.ITEM),
            () -> touch(Items.AIR));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new Registry<>(Registries.BLOCK_ENTITY_TYPE), null);
    public static final Registry<MenuType<?>> MENU = add(new Registry<>(Registries.MENU), null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(new Registry<>(Registries.RECIPE_TYPE), null);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(new Registry<>(Registries.RECIPE_SERIALIZER), null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB), null);
    /**
     * No bootstrap is given, so reading this does not load DataComponents. Minecraft registers the
     * vanilla component types through this registry's bootstrap.
     */
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new Registry<>(Registries.DATA_COMPONENT_TYPE), null);
    public static final Registry<SoundEvent> SOUND_EVENT = add(new Registry<>(Registries.SOUND_EVENT),
            () -> touch(SoundEvents.ITEM_BREAK));
    public static final Registry<Potion> POTION = add(new Registry<>(Registries.POTION), null);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedRegistry<>("pig", Registries.ENTITY_TYPE), null);
    public static final Registry<Instrument> INSTRUMENT = add(new Registry<>(Registries.INSTRUMENT), null);

    private BuiltInRegistries() {}

    private static <R extends Registry<?>> R add(R registry, Runnable bootstrap) {
        if (bootstrap != null) registry.withBootstrap(bootstrap);
        Registry.register(REGISTRY, registry.key().location(), registry);
        return registry;
    }

    private static void touch(Object loaded) {
    }
}
