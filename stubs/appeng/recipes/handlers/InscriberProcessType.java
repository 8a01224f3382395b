// Stand-in for appeng.recipes.handlers.InscriberProcessType (skeleton: members are added from the mod's callers).
package appeng.recipes.handlers;

public class InscriberProcessType {
}
