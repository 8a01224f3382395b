// Stand-in for AE2's AEBaseMenu: base of AE2's menus, bound to the host they were opened for.
package appeng.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private final Inventory playerInventory;
    private final Object target;
    private boolean validMenu = true;

    protected AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.target = host;
    }

    public Inventory getPlayerInventory() {
        return playerInventory;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    /** Marks the menu as no longer valid (for example, its host may not be used by the player). */
    public void setValidMenu(boolean validMenu) {
        this.validMenu = validMenu;
    }

    public boolean isValidMenu() {
        return validMenu;
    }

    /** No player inventory slot is locked by these menus. */
    public boolean isPlayerInventorySlotLocked(int invSlot) {
        return false;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        super.clicked(slotId, button, clickType, player);
    }

    public Object getTarget() {
        return target;
    }

    public boolean isClientSide() {
        return playerInventory.player.level().isClientSide;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-clicking never moves anything in this stub, because it always returns an empty
        // stack; AE2's AEBaseMenu moves the clicked stack between its slot groups.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true in this stub, even after setValidMenu(false); AE2's AEBaseMenu checks that
        // the menu is valid and that its host can still be reached.
        return true;
    }
}
