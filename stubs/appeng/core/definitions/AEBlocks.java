// Stand-in for appeng.core.definitions.AEBlocks (skeleton: members are added from the mod's callers).
package appeng.core.definitions;

public class AEBlocks {
}
