// Stand-in for appeng.api.stacks.GenericStack (skeleton: members are added from the mod's callers).
package appeng.api.stacks;

public class GenericStack {
}
