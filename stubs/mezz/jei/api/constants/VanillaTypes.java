// Stand-in for mezz.jei.api.constants.VanillaTypes (skeleton: members are added from the mod's callers).
package mezz.jei.api.constants;

public class VanillaTypes {
}
