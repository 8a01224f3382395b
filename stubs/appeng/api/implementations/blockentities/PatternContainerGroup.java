// Stand-in for appeng.api.implementations.blockentities.PatternContainerGroup (skeleton: members are added from the mod's callers).
package appeng.api.implementations.blockentities;

public class PatternContainerGroup {
}
