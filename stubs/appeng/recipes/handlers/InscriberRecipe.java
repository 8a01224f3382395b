// Stand-in for appeng.recipes.handlers.InscriberRecipe (skeleton: members are added from the mod's callers).
package appeng.recipes.handlers;

public class InscriberRecipe {
}
