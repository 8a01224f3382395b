// Stand-in for appeng.api.crafting.IPatternDetails (skeleton: members are added from the mod's callers).
package appeng.api.crafting;

public class IPatternDetails {
}
