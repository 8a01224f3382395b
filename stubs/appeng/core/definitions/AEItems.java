// Stand-in for AE2's AEItems: the AE2 items the mod names, registered into the item registry under ae2:<id>.
package appeng.core.definitions;

import appeng.api.stacks.AEKeyType;
import appeng.api.upgrades.Upgrades;
import appeng.core.AppEng;
import appeng.items.misc.WrappedGenericStack;
import appeng.items.storage.BasicStorageCell;
import appeng.items.tools.GuideItem;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AEItems {
    private AEItems() {
    }

    public static final ItemDefinition<Item> SPEED_CARD = item("speed_card", Item::new);
    public static final ItemDefinition<Item> ENERGY_CARD = item("energy_card", Item::new);
    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern", Item::new);
    /**
     * This and the three patterns below are plain items here, unlike AE2, whose encoded pattern
     * items decode their pattern details.
     */
    public static final ItemDefinition<Item> CRAFTING_PATTERN = item("crafting_pattern", p -> new Item(p.stacksTo(1)));
    public static final ItemDefinition<Item> PROCESSING_PATTERN = item("processing_pattern", p -> new Item(p.stacksTo(1)));
    public static final ItemDefinition<Item> SMITHING_TABLE_PATTERN = item("smithing_table_pattern", p -> new Item(p.stacksTo(1)));
    public static final ItemDefinition<Item> STONECUTTING_PATTERN = item("stonecutting_pattern", p -> new Item(p.stacksTo(1)));
    public static final ItemDefinition<Item> MISSING_CONTENT = item("missing_content", Item::new);
    public static final ItemDefinition<WrappedGenericStack> WRAPPED_GENERIC_STACK = item("wrapped_generic_stack", WrappedGenericStack::new);
    public static final ItemDefinition<Item> CREATIVE_CELL = item("creative_cell", p -> new Item(p.stacksTo(1)));
    public static final ItemDefinition<BasicStorageCell> ITEM_CELL_1K = item("item_storage_cell_1k",
            p -> new BasicStorageCell(p.stacksTo(1), AEKeyType.items(), 1024, 8, 63, 0.5));
    public static final ItemDefinition<Item> NAME_PRESS = item("name_press", Item::new);
    public static final ItemDefinition<Item> CERTUS_QUARTZ_CRYSTAL = item("certus_quartz_crystal", Item::new);
    public static final ItemDefinition<Item> FLUIX_PEARL = item("fluix_pearl", Item::new);
    public static final ItemDefinition<Item> MATTER_BALL = item("matter_ball", Item::new);
    public static final ItemDefinition<Item> SINGULARITY = item("singularity", Item::new);
    public static final ItemDefinition<Item> CELL_COMPONENT_1K = item("cell_component_1k", Item::new);
    public static final ItemDefinition<Item> CELL_COMPONENT_4K = item("cell_component_4k", Item::new);
    public static final ItemDefinition<Item> CELL_COMPONENT_16K = item("cell_component_16k", Item::new);
    public static final ItemDefinition<Item> CELL_COMPONENT_64K = item("cell_component_64k", Item::new);
    public static final ItemDefinition<Item> CELL_COMPONENT_256K = item("cell_component_256k", Item::new);
    public static final ItemDefinition<GuideItem> GUIDE = item("guide", GuideItem::new);

    static {
        Upgrades.add(SPEED_CARD, AEBlocks.INSCRIBER, 3);
        AppEng.init();
    }

    private static <T extends Item> ItemDefinition<T> item(String id, Function<Item.Properties, T> factory) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("ae2", id);
        T item = Registry.register(BuiltInRegistries.ITEM, key, factory.apply(new Item.Properties()));
        return new ItemDefinition<>(key, item);
    }
}
