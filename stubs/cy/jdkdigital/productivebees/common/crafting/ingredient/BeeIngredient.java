// Stand-in for Productive Bees' BeeIngredient: a bee species by id (e.g. productivebees:skeletal).
package cy.jdkdigital.productivebees.common.crafting.ingredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;

public class BeeIngredient {
    private final ResourceLocation beeType;
    private Entity cachedEntity;

    public BeeIngredient(ResourceLocation beeType) {
        this.beeType = beeType;
    }

    public ResourceLocation getBeeType() {
        return beeType;
    }

    /** A bee of this species made once for the level and kept, as a model for drawing. */
    public Entity getCachedEntity(Level level) {
        if (cachedEntity == null || cachedEntity.level() != level) {
            // This stub always makes a vanilla Bee, whatever species beeType names, where
            // Productive Bees builds an entity of the ingredient's own bee type.
            cachedEntity = new Bee(EntityType.BEE, level);
        }
        return cachedEntity;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeeIngredient other && beeType.equals(other.beeType);
    }

    @Override
    public int hashCode() {
        return beeType.hashCode();
    }

    @Override
    public String toString() {
        return "BeeIngredient[" + beeType + "]";
    }
}
