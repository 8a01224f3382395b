// Stand-in for Minecraft's Criterion: one named condition of an advancement, with its trigger instance.
package net.minecraft.advancements;

public record Criterion<T>(T triggerInstance) {
}
