// Stand-in for dev.shadowsoffire.apotheosis.affix.AffixHelper (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.affix;

public class AffixHelper {
}
