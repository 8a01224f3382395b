// Stand-in for appeng.recipes.transform.TransformRecipeInput (skeleton: members are added from the mod's callers).
package appeng.recipes.transform;

public class TransformRecipeInput {
}
