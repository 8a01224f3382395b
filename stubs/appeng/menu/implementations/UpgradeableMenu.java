// Stand-in for AE2's UpgradeableMenu: a machine menu with the machine's upgrade slots; slots are kept by role.
package appeng.menu.implementations;

import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantic;
import appeng.menu.SlotSemantics;
import appeng.menu.slot.AppEngSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public abstract class UpgradeableMenu<T> extends AEBaseMenu {
    private final T host;
    private final Map<SlotSemantic, List<Slot>> slotsBySemantic = new HashMap<>();

    protected UpgradeableMenu(MenuType<?> menuType, int id, Inventory playerInventory, T host) {
        super(menuType, id, playerInventory, host);
        this.host = host;
        if (host instanceof IUpgradeableObject upgradeable) {
            IUpgradeInventory upgrades = upgradeable.getUpgrades();
            for (int i = 0; i < upgrades.size(); i++) addSlot(new AppEngSlot(upgrades, i), SlotSemantics.UPGRADE);
        }
    }

    public T getHost() {
        return host;
    }

    protected Slot addSlot(Slot slot, SlotSemantic semantic) {
        slotsBySemantic.computeIfAbsent(semantic, s -> new ArrayList<>()).add(slot);
        return addSlot(slot);
    }

    /** The slots added with the role, in order (empty for none). */
    public List<Slot> getSlots(SlotSemantic semantic) {
        return List.copyOf(slotsBySemantic.getOrDefault(semantic, List.of()));
    }

    /** The 27 main slots and 9 hotbar slots of the player. */
    protected void createPlayerInventorySlots(Inventory playerInventory) {
        for (int i = 0; i < 36; i++) {
            addSlot(new Slot(playerInventory, i, 8 + i % 9 * 18, i < 9 ? 142 : 84 + (i / 9 - 1) * 18),
                    SlotSemantics.PLAYER_INVENTORY);
        }
    }
}
