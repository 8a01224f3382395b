/*
 * Creates a WATER entry for each registered ae2cs crystal seed item: one seed in, grown stack out.
 * The grown stack comes from calling the seed class's static grow with the seed's own overgrow
 * tick. The class is loaded by name without initialization, and reflective or linkage errors are
 * caught, so the step adds nothing when the mod or those methods are missing.
 */
package com.zendetor.world;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** Converts every AE2CS crystal seed into its fully grown result using the seed's own growth logic. */
final class WorldWaterSeeds {
    private WorldWaterSeeds() {}

    static void collect(List<WorldRecipes.Entry> entries) {
        try {
            Class<?> seedClass = Class.forName(
                    "io.github.lounode.ae2cs.common.item.CrystalSeedItem", false,
                    WorldWaterSeeds.class.getClassLoader());

            Method overgrowTick = seedClass.getMethod("getOvergrowTick");
            Method grow = seedClass.getMethod("grow", ItemStack.class, int.class);
            // Only items that are instances of the seed class and belong to the ae2cs namespace
            // are used.
            for (Item item : BuiltInRegistries.ITEM) {
                if (!seedClass.isInstance(item)) {
                    continue;
                }
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                if (!id.getNamespace().equals("ae2cs")) {
                    continue;
                }
                ItemStack input = new ItemStack(item);
                // grow is called with a null receiver, so it must be static. A copy is passed,
                // which keeps the stored input stack unchanged, and empty or unchanged-item
                // results are skipped.
                if (!(grow.invoke(null, input.copy(), overgrowTick.invoke(item))
                        instanceof ItemStack output) || output.isEmpty() || output.is(item)) {
                    continue;
                }

                // The entry id reuses the seed's registry path under the soak prefix.
                entries.add(new WorldRecipes.Entry("ae2mm:soak/" + id.getPath(),
                        WorldRecipes.Kind.WATER, List.of(WorldRecipes.Need.of(Ingredient.of(input))),
                        List.of(output), null, 0));
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // AE2CS is optional and may change its method surface independently.
        }
    }
}
