// Stand-in for AE2's AEComponents: the data component types AE2 puts on items, registered under ae2:<id>.
package appeng.api.ids;

import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.EncodedProcessingPattern;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class AEComponents {
    private AEComponents() {
    }

    /** Contents of a storage cell. */
    public static final DataComponentType<List<GenericStack>> STORAGE_CELL_INV =
            register("storage_cell_inv", GenericStack.CODEC.listOf());

    /** AE power held by an item (batteries, machines picked up with their buffer). */
    public static final DataComponentType<Double> STORED_ENERGY = register("stored_energy", Codec.DOUBLE);

    public static final DataComponentType<EncodedProcessingPattern> ENCODED_PROCESSING_PATTERN =
            register("encoded_processing_pattern", EncodedProcessingPattern.CODEC);

    /** The stack carried by a wrapped generic stack item. */
    public static final DataComponentType<GenericStack> WRAPPED_STACK = register("wrapped_stack", GenericStack.CODEC);

    private static <T> DataComponentType<T> register(String id, Codec<T> codec) {
        // These types are persistent only, with no network codec, and are registered straight into
        // the built-in registry when the class loads; AE2's own component types also carry a
        // stream codec for syncing to clients.
        DataComponentType<T> type = DataComponentType.<T>builder().persistent(codec).build();
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", id), type);
    }
}
