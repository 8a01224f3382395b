// Stand-in for AE2's Upgrades: which upgrade cards each machine accepts, and how many.
package appeng.api.upgrades;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public final class Upgrades {
    private static final Map<Item, Map<Item, Integer>> MAX_BY_CARD = new HashMap<>();

    private Upgrades() {
    }

    public static synchronized void add(ItemLike upgradeCard, ItemLike upgradableObject, int maxSupported) {
        MAX_BY_CARD.computeIfAbsent(upgradeCard.asItem(), card -> new HashMap<>())
                .merge(upgradableObject.asItem(), maxSupported, Math::max);
    }

    public static synchronized int getMaxInstallable(ItemLike upgradeCard, ItemLike upgradableObject) {
        var machines = MAX_BY_CARD.get(upgradeCard.asItem());
        return machines == null ? 0 : machines.getOrDefault(upgradableObject.asItem(), 0);
    }
}
