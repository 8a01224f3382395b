// Stand-in for Productive Bees' BeeCage: an item holding a captured bee in its custom data.
package cy.jdkdigital.productivebees.common.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class BeeCage extends Item {
    public BeeCage(Item.Properties properties) {
        super(properties);
    }

    /** A cage is filled when its custom data names the caught entity. */
    public static boolean isFilled(ItemStack stack) {
        return stack.getItem() instanceof BeeCage
                && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains("entity");
    }
}
