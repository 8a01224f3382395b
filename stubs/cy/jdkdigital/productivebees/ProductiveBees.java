// Stand-in for Productive Bees' main class: the bee attribute attachment (productivebees:bee_attributes).
package cy.jdkdigital.productivebees;

import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ProductiveBees {
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES.key(), "productivebees");
    private static final AttachmentType<BeeAttributesHandler> ATTRIBUTES = Registry.register(
            NeoForgeRegistries.ATTACHMENT_TYPES, ResourceLocation.fromNamespaceAndPath("productivebees", "bee_attributes"),
            AttachmentType.builder(BeeAttributesHandler::new).build());

    /** The type is registered at once; the holder finds it in the registry by id. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeeAttributesHandler>> ATTRIBUTE_HANDLER =
            ATTACHMENT_TYPES.register("bee_attributes", () -> ATTRIBUTES);

    private ProductiveBees() {
    }
}
