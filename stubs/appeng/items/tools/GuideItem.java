// Stand-in for AE2's GuideItem: the guide book item and the id of AE2's guide.
package appeng.items.tools;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class GuideItem extends Item {
    /** Id of AE2's guide (guideme). */
    public static final ResourceLocation GUIDE_ID = ResourceLocation.fromNamespaceAndPath("ae2", "guide");

    public GuideItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }
}
