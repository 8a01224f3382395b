// Stand-in for appeng.client.gui.widgets.AE2Button (skeleton: members are added from the mod's callers).
package appeng.client.gui.widgets;

public class AE2Button {
}
