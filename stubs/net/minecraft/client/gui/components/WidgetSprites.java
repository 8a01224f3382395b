// Stand-in for Minecraft's WidgetSprites: the sprite ids of a widget for its enabled/focused states.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused,
        ResourceLocation disabledFocused) {
    public WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused) {
        this(enabled, disabled, enabledFocused, disabled);
    }

    public ResourceLocation get(boolean isEnabled, boolean isFocused) {
        if (isEnabled) return isFocused ? enabledFocused : enabled;
        return isFocused ? disabledFocused : disabled;
    }
}
