// Stand-in for appeng.api.stacks.AEKey (skeleton: members are added from the mod's callers).
package appeng.api.stacks;

public class AEKey {
}
