// Stand-in for Minecraft's BlockModelRotation: the whole-model rotations (only the unrotated one is used).
package net.minecraft.client.resources.model;

/**
 * Only the unrotated value exists here; Minecraft's enum also has the other rotations in 90-degree
 * steps.
 */
public enum BlockModelRotation implements ModelState {
    X0_Y0
}
