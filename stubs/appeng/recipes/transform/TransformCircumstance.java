// Stand-in for appeng.recipes.transform.TransformCircumstance (skeleton: members are added from the mod's callers).
package appeng.recipes.transform;

public class TransformCircumstance {
}
