// Stand-in for appeng.blockentity.misc.InscriberRecipes (skeleton: members are added from the mod's callers).
package appeng.blockentity.misc;

public class InscriberRecipes {
}
