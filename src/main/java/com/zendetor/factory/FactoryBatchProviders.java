/*
 * Wraps the controller's crafting provider so that, when any supported batching add-on is loaded,
 * a single dynamic proxy exposes the base provider's interfaces alongside every bridge's
 * interfaces. Each bridge wraps the same base provider. Each proxied call goes to the base
 * provider when it implements the method's declaring type, otherwise to the first bridge that
 * does.
 */
package com.zendetor.factory;

import appeng.api.networking.crafting.ICraftingProvider;

import com.zendetor.integration.FactoryEcoBatch;
import com.zendetor.integration.FactoryOmniBatch;
import com.zendetor.integration.FactoryThunderBatch;
import com.zendetor.integration.FactoryTrinityBatch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.ModList;

/// Builds the controller provider and adds batching only when needed.
public final class FactoryBatchProviders {

    private FactoryBatchProviders() {
    }

    /// Returns the base provider when no add-ons are present.
    public static ICraftingProvider create(ProcessingCraftingProvider base) {
        List<ICraftingProvider> bridges = new ArrayList<>();
        if (ModList.get().isLoaded("molecularmanipulator")) {
            bridges.add(new FactoryOmniBatch(base));
        }
        if (ModList.get().isLoaded("neoecoae")) {
            bridges.add(new FactoryEcoBatch(base));
        }
        if (ModList.get().isLoaded("thunderbolt")) {
            bridges.add(new FactoryThunderBatch(base));
        }
        if (ModList.get().isLoaded("data_energistics")) {
            bridges.add(new FactoryTrinityBatch(base));
        }
        // With no add-on loaded the base provider is returned unwrapped, so no reflection sits on
        // the call path.
        if (bridges.isEmpty()) {
            return base;
        }
        List<Class<?>> interfaces = new ArrayList<>();
        interfaces.add(ICraftingProvider.class);
        for (ICraftingProvider bridge : bridges) {
            // getInterfaces lists only the interfaces declared directly by the bridge's own class,
            // not those inherited from its superclasses.
            for (Class<?> api : bridge.getClass().getInterfaces()) {
                interfaces.add(api);
            }
        }
        return (ICraftingProvider) Proxy.newProxyInstance(
                FactoryBatchProviders.class.getClassLoader(),
                interfaces.toArray(Class[]::new),
                (proxy, method, args) -> {
                    // A proxy only forwards equals, hashCode and toString from Object, so the
                    // default branch answers toString with a fixed label, and equality and hashing
                    // go by proxy identity.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "equals" -> proxy == args[0];
                            case "hashCode" -> System.identityHashCode(proxy);
                            default -> "AE Universal Factory batch provider";
                        };
                    }
                    Object target = base;
                    // The base wins for every method it can handle, such as those of
                    // ICraftingProvider; orElseThrow fails the call if no bridge declares the
                    // method either.
                    if (!method.getDeclaringClass().isInstance(base)) {
                        target = bridges.stream()
                                .filter(method.getDeclaringClass()::isInstance)
                                .findFirst()
                                .orElseThrow();
                    }
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrowing the cause lets callers see the target's own exception rather
                        // than the reflection wrapper.
                        throw e.getCause();
                    }
                });
    }
}
