/*
 * Registers one creative-mode tab in the "ae2mm" namespace through a deferred register, which only
 * takes effect once register has attached it to the mod event bus. The tab lists every entry of
 * ModBlocks.ITEMS. It is built as a custom subclass whose icon cycles through the machine items
 * that are present.
 */
package com.zendetor;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "ae2mm");

    /**
     * The displayItems lambda adds items in the iteration order of ModBlocks.ITEMS. withTabFactory
     * makes the builder construct RotatingMachineTab instead of a plain tab. Because that subclass
     * overrides getIconItem without calling super, the icon supplier given here is never read
     * through that method.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.ae2mm"))
                    .icon(() -> ModBlocks.AE_ENCHANTING_TABLE_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> ModBlocks.ITEMS.getEntries().forEach(item -> output.accept(item.get())))
                    .withTabFactory(RotatingMachineTab::new)
                    .build()
    );

    private ModCreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }

    private static final class RotatingMachineTab extends CreativeModeTab {
        /**
         * The icon rotation is timed from when the tab object is constructed.
         */
        private final long animationStart = System.nanoTime();
        private ItemStack[] icons;

        private RotatingMachineTab(CreativeModeTab.Builder builder) {
            super(builder);
        }

        @Override
        public ItemStack getIconItem() {
            // Filled once, on the first icon request, so the registry holders are read only after
            // they resolve. Null optional holders are skipped, but the enchanting table is always
            // appended, so the array holds one to three stacks and the modulo below never divides
            // by zero.
            if (icons == null) {
                ArrayList<ItemStack> available = new ArrayList<>();
                if (ModBlocks.AE_INFUSION_PEDESTA_ITEM != null) {
                    available.add(ModBlocks.AE_INFUSION_PEDESTA_ITEM.get().getDefaultInstance());
                }
                if (ModBlocks.AE_CRAFTING_CORE_ITEM != null) {
                    available.add(ModBlocks.AE_CRAFTING_CORE_ITEM.get().getDefaultInstance());
                }
                available.add(ModBlocks.AE_ENCHANTING_TABLE_ITEM.get().getDefaultInstance());
                icons = available.toArray(ItemStack[]::new);
            }

            // Cycle through the available machine icons, one per second
            int index = (int) ((System.nanoTime() - animationStart) / 1_000_000_000L % icons.length);
            // With all three icons and 7.4 s elapsed, 7 % 3 = 1, which picks the crafting core.
            return icons[index];
        }
    }
}
