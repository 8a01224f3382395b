// Stand-in for appeng.api.inventories.InternalInventory (skeleton: members are added from the mod's callers).
package appeng.api.inventories;

public class InternalInventory {
}
