// Stand-in for appeng.api.crafting.PatternDetailsHelper (skeleton: members are added from the mod's callers).
package appeng.api.crafting;

public class PatternDetailsHelper {
}
