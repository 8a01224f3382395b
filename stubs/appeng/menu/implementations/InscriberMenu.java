// Stand-in for AE2's InscriberMenu: the inscriber's top, bottom, middle and output slots, its upgrades and the player's inventory.
package appeng.menu.implementations;

import appeng.api.inventories.InternalInventory;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.menu.SlotSemantics;
import appeng.menu.slot.AppEngSlot;
import appeng.menu.slot.OutputSlot;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public class InscriberMenu extends UpgradeableMenu<InscriberBlockEntity> {
    public static final MenuType<InscriberMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
            ResourceLocation.fromNamespaceAndPath("ae2", "inscriber"),
            new MenuType<>((id, playerInventory) -> new InscriberMenu(id, playerInventory, null), FeatureFlags.DEFAULT_FLAGS));

    /** The host is null on the client side. */
    public InscriberMenu(int id, Inventory playerInventory, InscriberBlockEntity host) {
        super(TYPE, id, playerInventory, host);
        if (host != null) {
            InternalInventory inv = host.getInternalInventory();
            // All three machine slots get MACHINE_INPUT here, whereas AE2 gives the top and bottom
            // plate slots the INSCRIBER_PLATE_TOP and INSCRIBER_PLATE_BOTTOM roles.
            for (int slot = 0; slot < 3; slot++) addSlot(new AppEngSlot(inv, slot), SlotSemantics.MACHINE_INPUT);
            addSlot(new OutputSlot(inv, 3, null), SlotSemantics.MACHINE_OUTPUT);
        }
        createPlayerInventorySlots(playerInventory);
    }
}
