// Stand-in for appeng.crafting.inv.ListCraftingInventory (skeleton: members are added from the mod's callers).
package appeng.crafting.inv;

public class ListCraftingInventory {
}
