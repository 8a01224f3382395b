// Stand-in for appeng.client.gui.Icon (skeleton: members are added from the mod's callers).
package appeng.client.gui;

public class Icon {
}
