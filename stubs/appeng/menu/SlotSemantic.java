// Stand-in for appeng.menu.SlotSemantic (skeleton: members are added from the mod's callers).
package appeng.menu;

public class SlotSemantic {
}
