// Stand-in for appeng.integration.modules.igtooltip.blocks.PowerStorageDataProvider (skeleton: members are added from the mod's callers).
package appeng.integration.modules.igtooltip.blocks;

public class PowerStorageDataProvider {
}
