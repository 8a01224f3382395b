// Stand-in for appeng.helpers.patternprovider.PatternProviderLogic (skeleton: members are added from the mod's callers).
package appeng.helpers.patternprovider;

public class PatternProviderLogic {
}
