// Stand-in for appeng.client.gui.widgets.UpgradesPanel (skeleton: members are added from the mod's callers).
package appeng.client.gui.widgets;

public class UpgradesPanel {
}
