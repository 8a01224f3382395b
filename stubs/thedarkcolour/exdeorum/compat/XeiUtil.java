// Stand-in for Ex Deorum's XeiUtil: the recipe-viewer tooltip line telling how many of a sieve drop come out.
package thedarkcolour.exdeorum.compat;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public final class XeiUtil {
    private XeiUtil() {
    }

    /** A fixed amount below 1 is a chance, a fixed amount from 1 up a count; anything else varies. The flag changes nothing here. */
    public static void addSieveDropTooltip(boolean flag, NumberProvider amount, Consumer<Component> tooltip) {
        if (amount instanceof ConstantValue constant) {
            float value = constant.value();
            tooltip.accept(value < 1
                    ? Component.literal("Chance: " + Math.round(value * 100) + "%")
                    : Component.literal("Amount: " + (int) value));
        } else {
            tooltip.accept(Component.literal("Amount: varies"));
        }
    }
}
