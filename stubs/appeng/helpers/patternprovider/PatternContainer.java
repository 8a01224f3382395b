// Stand-in for appeng.helpers.patternprovider.PatternContainer (skeleton: members are added from the mod's callers).
package appeng.helpers.patternprovider;

public interface PatternContainer {
}
