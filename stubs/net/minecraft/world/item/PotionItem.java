// Stand-in for Minecraft's PotionItem: a bottle holding potion contents (drinkable, splash or lingering).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.alchemy.PotionContents;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public String getDescriptionId(ItemStack stack) {
        // Appends the key path, not the potion's name as in Minecraft.
        return stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion()
                .flatMap(potion -> potion.unwrapKey())
                .map(key -> getDescriptionId() + ".effect." + key.location().getPath())
                .orElse(getDescriptionId());
    }
}
