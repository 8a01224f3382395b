// Stand-in for appeng.api.stacks.AEFluidKey (skeleton: members are added from the mod's callers).
package appeng.api.stacks;

public class AEFluidKey {
}
