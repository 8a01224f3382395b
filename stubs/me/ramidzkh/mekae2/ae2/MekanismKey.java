// Stand-in for Applied Mekanistics' MekanismKey: the ME key of a Mekanism chemical.
package me.ramidzkh.mekae2.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.mojang.serialization.Codec;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Keys a chemical by identity, comparing and hashing the chemical object itself; the codec stores
 * only the chemical's registry id and looks it up again when decoding.
 */
public final class MekanismKey extends AEKey {
    public static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("appmek", "chemical"),
            MekanismKey.class, Component.literal("Chemicals")) {
        @Override
        public Codec<MekanismKey> codec() {
            return ResourceLocation.CODEC.fieldOf("id").codec().xmap(
                    id -> new MekanismKey(MekanismAPI.CHEMICAL_REGISTRY.get(id)), MekanismKey::getId);
        }
    };

    private final Chemical chemical;

    private MekanismKey(Chemical chemical) {
        this.chemical = chemical;
    }

    /** Null for an empty stack. */
    public static MekanismKey of(ChemicalStack stack) {
        return stack == null || stack.isEmpty() ? null : new MekanismKey(stack.getChemical());
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Object getPrimaryKey() {
        return chemical;
    }

    @Override
    public ResourceLocation getId() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical);
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(getId().toString());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MekanismKey key && key.chemical == chemical;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(chemical);
    }
}
