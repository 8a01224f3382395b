// Stand-in for appeng.crafting.pattern.AEProcessingPattern (skeleton: members are added from the mod's callers).
package appeng.crafting.pattern;

public class AEProcessingPattern {
}
