// Stand-in for AE2's AEKeyType: a kind of key (items, fluids, ...) with its id, unit size and codec.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKeyType {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new LinkedHashMap<>();

    private final ResourceLocation id;
    private final Class<? extends AEKey> keyClass;
    private final Component description;

    /** Creating a type registers it under its id, so generic tags can name it. */
    protected AEKeyType(ResourceLocation id, Class<? extends AEKey> keyClass, Component description) {
        this.id = id;
        this.keyClass = keyClass;
        this.description = description;
        synchronized (TYPES) {
            TYPES.put(id, this);
        }
    }

    public static AEKeyType items() {
        return AEItemKey.TYPE;
    }

    public static AEKeyType fluids() {
        return AEFluidKey.TYPE;
    }

    public static AEKeyType fromId(ResourceLocation id) {
        items();
        fluids();
        synchronized (TYPES) {
            return TYPES.get(id);
        }
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getDescription() {
        return description;
    }

    public boolean contains(AEKey key) {
        return keyClass.isInstance(key);
    }

    /** How many raw units make one displayed unit (1 for items, 1000 mB for fluids). */
    public int getAmountPerUnit() {
        return 1;
    }

    /** Encodes the fields of keys of this type (without the type marker). */
    public abstract Codec<? extends AEKey> codec();

    @Override
    public String toString() {
        return id.toString();
    }
}
