// Stand-in for appeng.util.inv.AppEngInternalInventory (skeleton: members are added from the mod's callers).
package appeng.util.inv;

public class AppEngInternalInventory {
}
