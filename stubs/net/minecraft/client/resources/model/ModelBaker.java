// Stand-in for Minecraft's ModelBaker: the baker handed to geometry while models bake.
package net.minecraft.client.resources.model;

/**
 * Declares no methods, unlike Minecraft's ModelBaker, which can look up and bake other models.
 */
public interface ModelBaker {
}
