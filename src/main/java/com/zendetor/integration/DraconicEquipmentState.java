/*
 * Static helpers that classify Draconic Evolution modular equipment stacks and supply values for
 * blank ones. isEquipment and hasHostData feed isBlank, and the attribute and mining helpers use
 * isBlank to decide between returning data and returning null. activateSelection and
 * persistSelection write a host identity back through HostState, and the write happens only if the
 * host implements that interface.
 */
package com.zendetor.integration;

import com.brandon3055.draconicevolution.api.capability.DECapabilities;
import com.brandon3055.draconicevolution.api.capability.ModuleHost;
import com.brandon3055.draconicevolution.api.capability.PropertyProvider;
import com.brandon3055.draconicevolution.init.EquipCfg;
import com.brandon3055.draconicevolution.init.ItemData;
import com.brandon3055.draconicevolution.items.equipment.IModularItem;
import com.brandon3055.draconicevolution.items.equipment.IModularTieredItem;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

public final class DraconicEquipmentState {
    private DraconicEquipmentState() {}

    public static boolean isEquipment(ItemStack stack) {
        // The namespace check limits this to items registered by draconicevolution itself, even if
        // another item implements IModularItem.
        return !stack.isEmpty()
                && stack.getItem() instanceof com.brandon3055.draconicevolution.items.equipment.IModularItem
                && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("draconicevolution");
    }

    public static boolean hasHostData(ItemStack stack) {
        return stack.has(ItemData.PROVIDER_IDENTITY)
                || stack.has(ItemData.CONFIG_PROPERTIES)
                || stack.has(ItemData.MODULE_ENTITIES);
    }

    /**
     * 空白装备：没有任何 component patch，也没有宿主数据和模块能量数据。
     */
    public static boolean isBlank(ItemStack stack) {
        return isEquipment(stack)
                && stack.getComponentsPatch().isEmpty()
                && !hasHostData(stack)
                && !stack.has(ItemData.MODULAR_ENERGY_CAPABILITY);
    }

    /**
     * 宿主实现 HostState 时，通过它写回 identity。
     */
    public static void persistSelection(PropertyProvider host, UUID identity) {
        if (host instanceof HostState bound) {
            bound.amm$persistSelection(identity);
        }
    }

    /**
     * 装备尚未保存 identity 时，写入宿主当前的 identity。
     */
    public static ItemStack activateSelection(ItemStack stack) {
        if (isEquipment(stack) && !hasSavedIdentity(stack)) {
            // try-with-resources closes the host after use, and a null host leaves the stack as it
            // was.
            try (ModuleHost host = DECapabilities.getHost(stack)) {
                if (host != null) {
                    persistSelection(host, host.getIdentity());
                }
            }
        }
        return stack;
    }

    /**
     * 非装备视为已保存；装备需带有 PROVIDER_IDENTITY。
     */
    public static boolean hasSavedIdentity(ItemStack stack) {
        return !isEquipment(stack) || stack.has(ItemData.PROVIDER_IDENTITY);
    }

    /**
     * 空白装备的攻击属性：有宿主时按宿主计算，否则按等级基础伤害计算；非空白装备返回 null。
     */
    public static IModularTieredItem.AttributeData blankAttributes(ItemStack stack) {
        if (!isBlank(stack) || !(stack.getItem() instanceof IModularTieredItem item)) {
            return null;
        }
        try (ModuleHost host = DECapabilities.getHost(stack)) {
            // Without a host, damage is the tier's attack bonus times the item's multiplier minus
            // 1.0; for example, bonus 4 and multiplier 2 give 7.0. Attack speed is 1.0 in both
            // branches.
            return host != null
                    ? new IModularTieredItem.AttributeData(item.getAttackDamage(host, stack), 1.0)
                    : new IModularTieredItem.AttributeData(
                    item.getItemTier().getAttackDamageBonus() * item.getDamageMultiplier() - 1.0,
                    1.0
            );
        }
    }

    /**
     * 空白装备的挖掘速度：energyHarvest 配置大于 0 时 destroySpeed 为 0，否则按 AoE 压低速度。
     */
    public static IModularItem.DestroySpeedData blankMining(ItemStack stack) {
        if (!isBlank(stack)) {
            return null;
        }
        float setting = 1.0F;
        float aoe = 0.0F;
        try (ModuleHost host = DECapabilities.getHost(stack)) {
            // The configured mining_speed is squared, so 0.5 becomes 0.25. Without a host or a
            // value, setting stays 1.0 and aoe stays 0.
            if (host != null && host.hasDecimal("mining_speed")) {
                float value = (float) host.getDecimal("mining_speed").getValue();
                setting = value * value;
            }
            if (host != null && host.hasInt("mining_aoe")) {
                aoe = host.getInt("mining_aoe").getValue();
            }
        }
        // Worked case: with energyHarvest 0, setting 1.0 and aoe 2, speed is min(1.0, 1/21), about
        // 0.048. Any positive energyHarvest forces speed to 0 whatever the setting.
        float speed = EquipCfg.energyHarvest > 0 ? 0.0F
                : aoe > 0.0F ? Math.min(setting, 1.0F / (1.0F + aoe * 10.0F)) : setting;
        return new IModularItem.DestroySpeedData(speed, setting, aoe);
    }

    /**
     * persistSelection acts only when the host object implements this interface.
     */
    public interface HostState {
        void amm$bindEquipment(ItemStack stack);

        void amm$persistSelection(UUID identity);
    }

    /**
     * Declares only the equipment binding, without the identity write that HostState has.
     */
    public interface EnergyState {
        void amm$bindEquipment(ItemStack stack);
    }
}
