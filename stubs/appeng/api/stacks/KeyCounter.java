// Stand-in for appeng.api.stacks.KeyCounter (skeleton: members are added from the mod's callers).
package appeng.api.stacks;

public class KeyCounter {
}
