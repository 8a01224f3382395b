// Stand-in for mezz.jei.api.neoforge.NeoForgeTypes (skeleton: members are added from the mod's callers).
package mezz.jei.api.neoforge;

public class NeoForgeTypes {
}
