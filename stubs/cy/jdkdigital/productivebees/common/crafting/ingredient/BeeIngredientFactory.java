// Stand-in for Productive Bees' BeeIngredientFactory: one ingredient per known bee species.
package cy.jdkdigital.productivebees.common.crafting.ingredient;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class BeeIngredientFactory {
    private static final Map<String, BeeIngredient> INGREDIENTS = new LinkedHashMap<>();

    private BeeIngredientFactory() {
    }

    /** The vanilla bee and every loaded configurable species, by id. */
    public static Map<String, BeeIngredient> getOrCreateList() {
        INGREDIENTS.computeIfAbsent("minecraft:bee", id -> new BeeIngredient(ResourceLocation.parse(id)));
        for (ResourceLocation species : BeeReloadListener.INSTANCE.species()) {
            INGREDIENTS.computeIfAbsent(species.toString(), id -> new BeeIngredient(species));
        }
        return INGREDIENTS;
    }
}
