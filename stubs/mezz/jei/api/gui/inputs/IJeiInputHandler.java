// Stand-in for mezz.jei.api.gui.inputs.IJeiInputHandler (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.inputs;

public interface IJeiInputHandler {
}
