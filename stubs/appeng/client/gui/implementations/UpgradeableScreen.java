// Stand-in for appeng.client.gui.implementations.UpgradeableScreen (skeleton: members are added from the mod's callers).
package appeng.client.gui.implementations;

public class UpgradeableScreen {
}
