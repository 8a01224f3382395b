// Stand-in for mezz.jei.api.helpers.IGuiHelper (skeleton: members are added from the mod's callers).
package mezz.jei.api.helpers;

public class IGuiHelper {
}
