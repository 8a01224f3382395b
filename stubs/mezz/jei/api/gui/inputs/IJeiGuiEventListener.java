// Stand-in for mezz.jei.api.gui.inputs.IJeiGuiEventListener (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.inputs;

public interface IJeiGuiEventListener {
}
