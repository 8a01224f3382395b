/*
 * Describes this mod's pattern blocks to the optional EAEP addon without a compile-time dependency
 * on it. isAssembly picks out the supported pattern hosts. locator builds the addon's host locator
 * through a constructor found once by reflection, and it returns null whenever that cannot be
 * done.
 */
package com.zendetor.integration;

import appeng.helpers.patternprovider.PatternContainer;

import com.zendetor.FactoryPatternBlockEntity;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.ReactorPatternBlockEntity;

import java.lang.reflect.Constructor;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class EaepPatternHost {
    /**
     * 工厂样板、反应堆样板以及样板角色的多方块显示端视为组包主机。
     */
    public static boolean isAssembly(PatternContainer container) {
        // && binds tighter than ||, so the role check applies only to
        // MultiblockDisplayBlockEntity.
        return container instanceof FactoryPatternBlockEntity
                || container instanceof ReactorPatternBlockEntity
                || container instanceof MultiblockDisplayBlockEntity display
                && display.role() == MultiblockDisplayBlockEntity.Role.PATTERN;
    }

    /**
     * 返回 EAEP 的主机定位器；主机无效或定位器构造函数不可用时返回 null。
     */
    public static Object locator(PatternContainer container) {
        if (!isAssembly(container)
                || !(container instanceof BlockEntity host)
                || host.getLevel() == null
                || host.isRemoved()
                || !container.isVisibleInTerminal()
                || Locator.FACTORY == null) {
            return null;
        }
        try {
            // The arguments are the packed block position, an empty string and the dimension id
            // string, matching the (long, String, String) constructor.
            return Locator.FACTORY.newInstance(
                    host.getBlockPos().asLong(),
                    "",
                    host.getLevel().dimension().location().toString()
            );
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    private static final class Locator {
        /**
         * Holding this in a nested class means the lookup runs once, on first use of FACTORY, and
         * a missing addon leaves it null.
         */
        private static final Constructor<?> FACTORY = resolve();

        // 通过反射查找可选的 EAEP 定位器构造函数，缺失或不可访问时返回 null。
        private static Constructor<?> resolve() {
            try {
                Constructor<?> ctor = Class.forName(
                                "com.extendedae_plus.util.uploadPattern.ProviderUploadUtil$HostLocator"
                        )
                        .getDeclaredConstructor(long.class, String.class, String.class);
                return ctor.trySetAccessible() ? ctor : null;
            } catch (ReflectiveOperationException | LinkageError ex) {
                return null;
            }
        }
    }

    private EaepPatternHost() {
    }
}
