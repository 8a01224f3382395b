// Stand-in for appeng.me.cells.BasicCellInventory (skeleton: members are added from the mod's callers).
package appeng.me.cells;

public class BasicCellInventory {
}
