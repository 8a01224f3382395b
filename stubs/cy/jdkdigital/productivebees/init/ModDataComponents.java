// Stand-in for Productive Bees' ModDataComponents: the item data components the mod sets.
package cy.jdkdigital.productivebees.init;

import cy.jdkdigital.productivebees.util.GeneGroup;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class ModDataComponents {
    /** Genes a honey treat passes on. */
    public static final DataComponentType<List<GeneGroup>> GENE_GROUP_LIST = register("gene_group_list",
            DataComponentType.<List<GeneGroup>>builder().persistent(GeneGroup.CODEC.listOf()).build());
    private static final DataComponentType<ResourceLocation> BEE_TYPE_COMPONENT = register("bee_type",
            DataComponentType.<ResourceLocation>builder().persistent(ResourceLocation.CODEC).build());
    /** The species of a configurable comb. */
    public static final Supplier<DataComponentType<ResourceLocation>> BEE_TYPE = () -> BEE_TYPE_COMPONENT;

    private ModDataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) {
        // This registers straight into the built-in registry when the class loads, whereas the mod
        // registers its components through a DeferredRegister.
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                ResourceLocation.fromNamespaceAndPath("productivebees", name), type);
    }
}
