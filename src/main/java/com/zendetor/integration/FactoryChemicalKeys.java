/*
 * Converts between AE2 keys and Mekanism chemical stacks through Applied Mekanistics, which is
 * reached only by reflection. available() first checks that the appmek mod is loaded, then
 * resolves MekanismKey.of(ChemicalStack) once and caches it. Every other method calls available()
 * first and returns ChemicalStack.EMPTY, false or null when it fails.
 */
package com.zendetor.integration;

import appeng.api.stacks.AEKey;

import com.zendetor.ZendeTor;

import java.lang.reflect.Method;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/** Loads Applied Mekanistics only after ModList reports it as present. */
public final class FactoryChemicalKeys {
    /**
     * Reflective handle to the key factory. It stays null if the mod is absent or the lookup
     * failed.
     */
    private static Method factory;
    /**
     * Set before the lookup runs, so a failed lookup is logged once and never retried. After that,
     * available() keeps returning false.
     */
    private static boolean checked;

    private FactoryChemicalKeys() {
    }

    public static boolean available() {
        // The mod check comes first, so Class.forName never runs when appmek is not loaded.
        if (!ModList.get().isLoaded("appmek")) {
            return false;
        }
        if (!checked) {
            checked = true;
            try {
                factory = Class.forName("me.ramidzkh.mekae2.ae2.MekanismKey")
                        .getMethod("of", ChemicalStack.class);
            } catch (ReflectiveOperationException ex) {
                ZendeTor.LOGGER.warn("Applied Mekanistics chemical API unavailable", ex);
            }
        }
        return factory != null;
    }

    public static ChemicalStack stack(AEKey key, long amount) {
        // Only keys whose primary key is a Chemical produce a stack. The amount is copied
        // unchanged into the new stack.
        return available() && key.getPrimaryKey() instanceof Chemical chemical
                ? new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(chemical), amount)
                : ChemicalStack.EMPTY;
    }

    public static boolean isChemical(AEKey key) {
        return available() && key.getPrimaryKey() instanceof Chemical;
    }

    public static AEKey key(ResourceLocation id) {
        if (!available()) {
            return null;
        }
        DefaultedRegistry<Chemical> registry = MekanismAPI.CHEMICAL_REGISTRY;
        // Builds a stack of amount 1 because key(ChemicalStack) returns null for an empty stack.
        // An id missing from the registry yields null.
        return registry.getOptional(id)
                .map(chemical -> key(new ChemicalStack(registry.wrapAsHolder(chemical), 1L)))
                .orElse(null);
    }

    public static AEKey key(ChemicalStack stack) {
        if (stack.isEmpty() || !available()) {
            return null;
        }
        try {
            // Static factory, so the receiver is null. Any reflective failure at call time is
            // reported as null instead of being thrown.
            return (AEKey) factory.invoke(null, stack);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }
}
