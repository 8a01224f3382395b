// Stand-in for mezz.jei.api.gui.ITickTimer (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui;

public class ITickTimer {
}
