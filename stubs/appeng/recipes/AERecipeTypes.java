// Stand-in for appeng.recipes.AERecipeTypes (skeleton: members are added from the mod's callers).
package appeng.recipes;

public class AERecipeTypes {
}
