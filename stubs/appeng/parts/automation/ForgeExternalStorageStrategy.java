// Stand-in for appeng.parts.automation.ForgeExternalStorageStrategy (skeleton: members are added from the mod's callers).
package appeng.parts.automation;

public class ForgeExternalStorageStrategy {
}
