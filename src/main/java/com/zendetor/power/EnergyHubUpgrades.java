/*
 * Recognises the upgrade item families that an energy hub accepts, and turns a list of installed
 * stacks into three stat totals. Each constant holds an install cap, the index of the stat it
 * raises (-1 raises none), a description, and tiers that pair a level and a bonus with item ids.
 * Ids are looked up in the item registry only when asked for, so tiers whose items are not
 * registered drop out of display. stats() picks each family's tier from the stacks and adds its
 * bonus times the capped count.
 */
package com.zendetor.power;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public enum EnergyHubUpgrades {
    SPEED(4, 0, "加速卡：增加0.1发电效率，可安装4",
            fixed(1, "ae2:speed_card")),
    OVERLOAD(4, 0, "陨石超频卡：增加0.2发电效率，可安装4",
            fixed(2, "ae2cs:overload_card")),
    ENERGY(4, 2, "能源卡：增加0.1存电倍率，可安装4",
            fixed(1, "ae2:energy_card")),
    GREATER_ENERGY(4, 2, "大型能源卡：增加0.2存电倍率，可安装4",
            fixed(2, "megacells:greater_energy_card")),
    MEK_SPEED(16, 0, "速度升级：增加0.1发电效率，可安装16",
            fixed(1, "mekanism:upgrade_speed")),
    MEK_ENERGY(16, 1, "能量升级：增加0.1发电倍率，可安装16",
            fixed(1, "mekanism:upgrade_energy")),
    STELLAR(32, 1, "批处理升级插件（恒星／旋律／晶化／生动／基础合金）：增加0.5/0.4/0.3/0.2/0.1发电倍率，可安装32",
            tier(1, 1, "enderio_evolution:basic_batch_upgrade"),
            tier(2, 2, "enderio_evolution:vivid_batch_upgrade"),
            tier(3, 3, "enderio_evolution:crystalline_batch_upgrade"),
            tier(4, 4, "enderio_evolution:melodic_batch_upgrade"),
            tier(5, 5, "enderio_evolution:stellar_batch_upgrade")),
    IF_SPEED(1, 0, "插件速度1-6：增加0.1/0.2/0.3/0.4/0.5/0.6发电效率，可安装1",
            industrial("speed", 1)),
    IF_EFFICIENCY(1, 0, "插件效率1-6：增加0.1/0.2/0.3/0.4/0.5/0.6发电效率，可安装1",
            industrial("efficiency", 1)),
    IF_PROCESSING(1, 1, "插件加工1-6：增加0.1/0.2/0.3/0.4/0.5/0.6发电倍率，可安装1",
            industrial("processing", 1)),
    IF_ENERGY(1, 2, "插件能量1-6：增加1.0/2.0/3.0/4.0/5.0/60.0存电倍率，可安装1",
            industrial("energy", 10, 600)),
    JDTE_OVERCLOCK(1, 0, "超频升级/顶级超频升级：增加1.0/10.0/发电效率，可安装1",
            tier(1, 10, "jdte:overclock_upgrade"),
            tier(2, 100, "jdte:ultimate_overclock_upgrade")),
    JDTE_CAPACITY(1, 2, "容量升级/顶级容量升级：增加5.0/50.0存电倍率，可安装1",
            tier(1, 50, "jdte:capacity_upgrade"),
            tier(2, 500, "jdte:ultimate_capacity_upgrade")),
    LIGHTNING_MODULE(1, 2, "能量模块T1/T2/T3：增加1.0/10.0/100.0存电倍率，可安装1",
            tier(1, 10, "ae2lt:energy_module_t1"),
            tier(2, 100, "ae2lt:energy_module_t2"),
            tier(3, 1000, "ae2lt:energy_module_t3")),
    MEK_UNIT(8, 2, "能量单元：增加1.0存电倍率，可安装8",
            fixed(10, "mekanism:module_energy_unit")),
    STACK(8, -1, "堆叠升级：放满八张生效，可以使机器堆叠提升到8",
            fixed(0, "mekanism_extras:upgrade_stack"));

    public static final List<EnergyHubUpgrades> ALL = List.of(values());
    /**
     * Upper bound for stats()[2] scaled by the base capacity. Stats count in tenths from 10, and
     * each stat-2 family adds at most its cap times its largest tier bonus: 4 + 8 + 600 + 500 +
     * 1000 + 80 = 2192, giving CAPACITY * 2202 / 10. Multiplying before dividing keeps the tenths.
     * Families count here even when their items are not registered.
     */
    public static final long MAX_CAPACITY = EnergyHubData.CAPACITY
            * (10L + ALL.stream()
            .filter(family -> family.stat == 2)
            .mapToInt(family -> family.limit * family.tiers.stream()
                    .mapToInt(Tier::bonus)
                    .max()
                    .orElse(0))
            .sum()) / 10L;

    public record Tier(int level, int bonus, List<ResourceLocation> ids) {
        /**
         * Ids missing from the registry are skipped, so the list is empty when none of the tier's
         * items is registered.
         */
        public List<Item> items() {
            return ids.stream()
                    .flatMap(id -> BuiltInRegistries.ITEM.getOptional(id).stream())
                    .toList();
        }
    }

    private final int limit;
    private final int stat;
    private final String description;
    private final List<Tier> tiers;

    EnergyHubUpgrades(int limit, int stat, String description, Tier... tiers) {
        this.limit = limit;
        this.stat = stat;
        this.description = description;
        this.tiers = List.of(tiers);
    }

    public int limit() {
        return limit;
    }

    public String description() {
        return description;
    }

    /**
     * STACK is moved to sit right after ENERGY, and families with no registered item in any tier
     * are left out.
     */
    public static List<EnergyHubUpgrades> displayOrder() {
        var ordered = new ArrayList<>(ALL);
        ordered.remove(STACK);
        ordered.add(ordered.indexOf(ENERGY) + 1, STACK);
        return ordered.stream().filter(family -> !family.available().isEmpty()).toList();
    }

    public List<Tier> available() {
        return tiers.stream().filter(tier -> !tier.items().isEmpty()).toList();
    }

    public Tier tier(int level) {
        return tiers.stream().filter(tier -> tier.level() == level).findFirst().orElse(null);
    }

    /**
     * Matches by registry key only, so the stack's count plays no part. An empty stack matches no
     * tier.
     */
    public Tier tier(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return tiers.stream().filter(tier -> tier.ids().contains(id)).findFirst().orElse(null);
    }

    /**
     * Each slot starts at 10 and counts in tenths. Example: three OVERLOAD cards give stats[0] =
     * 10 + 2 × 3 = 16, and twenty MEK_SPEED upgrades are capped at 16, adding 16. Families with
     * stat -1 are skipped.
     */
    public static int[] stats(List<ItemStack> installed) {
        var stats = new int[]{10, 10, 10};
        for (var family : ALL) {
            var tier = family.installedTier(installed);
            if (tier != null && family.stat >= 0)
                stats[family.stat] += tier.bonus() * family.installedCount(installed);
        }
        return stats;
    }

    /**
     * The first matching stack in list order decides the tier. If stacks of two tiers of one
     * family are installed, only the earlier tier counts.
     */
    public Tier installedTier(List<ItemStack> stacks) {
        for (var stack : stacks) {
            var tier = tier(stack);
            if (tier != null)
                return tier;
        }
        return null;
    }

    public int installedCount(List<ItemStack> stacks) {
        var selected = installedTier(stacks);
        if (selected == null) {
            return 0;
        }
        // Sums the sizes of every stack of the selected tier, then caps the total at the family
        // limit.
        return Math.min(limit, stacks.stream().filter(stack -> tier(stack) == selected).mapToInt(ItemStack::getCount).sum());
    }

    private static Tier fixed(int bonus, String id) {
        return tier(1, bonus, id);
    }

    private static Tier tier(int level, int bonus, String... ids) {
        return new Tier(level, bonus, Arrays.stream(ids).map(ResourceLocation::parse).toList());
    }

    /**
     * Builds six tiers with bonus factor × level, except that level 6 gets lastBonus. For example,
     * IF_ENERGY's 10 and 600 give 10, 20, 30, 40, 50 and 600.
     */
    private static Tier[] industrial(String kind, int factor) {
        return industrial(kind, factor, 6 * factor);
    }

    private static Tier[] industrial(String kind, int factor, int lastBonus) {
        var result = new Tier[6];
        for (int level = 1; level <= result.length; ++level) {
            var name = kind + "_addon_";
            var ids = new ArrayList<String>();
            // Only levels 1 and 2 get an id in the first namespace, which uses a tier_ infix. The
            // other two namespaces cover all six levels.
            if (level <= 2)
                ids.add("industrialforegoing:" + name + "tier_" + level);
            ids.add("industrialforegoingextra:" + name + level);
            ids.add("ifeu:" + name + level);
            result[level - 1] = tier(level, level == result.length ? lastBonus : factor * level, ids.toArray(String[]::new));
        }
        return result;
    }
}
