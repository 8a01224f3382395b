// Stand-in for AE2's WrappedGenericStack: an item that carries a generic stack (e.g. a fluid amount) in a component.
package appeng.items.misc;

import net.minecraft.world.item.Item;

public class WrappedGenericStack extends Item {
    public WrappedGenericStack(Item.Properties properties) {
        super(properties.stacksTo(1));
    }
}
