// Stand-in for appeng.items.tools.GuideItem (skeleton: members are added from the mod's callers).
package appeng.items.tools;

public class GuideItem {
}
