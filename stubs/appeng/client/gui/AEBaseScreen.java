// Stand-in for appeng.client.gui.AEBaseScreen (skeleton: members are added from the mod's callers).
package appeng.client.gui;

public class AEBaseScreen {
}
