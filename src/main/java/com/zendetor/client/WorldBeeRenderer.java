/*
 * Draws the bee entity that matches the machine's bee egg, offset and shrunk within the block.
 * Each machine gets a cached egg-and-bee pair in a weak map keyed by the block entity. The pair is
 * rebuilt only when the egg changes, by a linear search over all bee ingredients for one whose
 * spawn egg equals the egg.
 */
package com.zendetor.client;

import com.zendetor.WorldInteractionBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the Productive Bees entity matching the machine's bee egg. The bee is cached per machine
 * and only looked up again when the egg changes.
 */
final class WorldBeeRenderer {

    private record Model(ItemStack egg, Bee bee) {}
    /**
     * Weak keys let an entry disappear once its block entity is no longer reachable elsewhere.
     */
    private static final WeakHashMap<WorldInteractionBlockEntity, Model> CACHE = new WeakHashMap<>();

    static void draw(WorldInteractionBlockEntity machine, PoseStack pose, MultiBufferSource buffers, int light, float tick) {
        Model cached = CACHE.get(machine);
        ItemStack egg = machine.beeEgg();
        // Item and components are compared, so stack count alone does not trigger a new search.
        if (cached == null || !ItemStack.isSameItemSameComponents(cached.egg(), egg)) {
            Bee bee = null;
            for (BeeIngredient ingredient : BeeIngredientFactory.getOrCreateList().values()) {
                if (ingredient != null && ItemStack.isSameItemSameComponents(
                    BeeCreator.getSpawnEgg(ingredient.getBeeType()), egg)
                    && ingredient.getCachedEntity(machine.getLevel()) instanceof Bee model) {
                    bee = model;
                    break;
                }
            }
            // The egg is copied so later changes to the machine's stack cannot alter the cached
            // key. A null bee is cached too, so an unmatched egg is not searched again every
            // frame.
            cached = new Model(egg.copy(), bee);
            CACHE.put(machine, cached);
        }
        if (cached.bee() == null) return;
        // The bee is moved to the block's horizontal centre, 0.42 up, and scaled to 55%.
        pose.translate(0.5, 0.42, 0.5);
        pose.scale(0.55F, 0.55F, 0.55F);
        Minecraft.getInstance().getEntityRenderDispatcher().render(
            cached.bee(), 0.0, 0.0, 0.0, 0.0F, tick, pose, buffers, light);
    }
}
