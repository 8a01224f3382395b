// Stand-in for appeng.integration.modules.igtooltip.blocks.GridNodeStateDataProvider (skeleton: members are added from the mod's callers).
package appeng.integration.modules.igtooltip.blocks;

public class GridNodeStateDataProvider {
}
