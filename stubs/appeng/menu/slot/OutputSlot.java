// Stand-in for appeng.menu.slot.OutputSlot (skeleton: members are added from the mod's callers).
package appeng.menu.slot;

public class OutputSlot {
}
