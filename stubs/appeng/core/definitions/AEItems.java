// Stand-in for appeng.core.definitions.AEItems (skeleton: members are added from the mod's callers).
package appeng.core.definitions;

public class AEItems {
}
