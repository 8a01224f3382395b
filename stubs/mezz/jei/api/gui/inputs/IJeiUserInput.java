// Stand-in for JEI's IJeiUserInput: one key or mouse-button press handed to an input handler.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * JEI's input also reports whether it is simulated; here it holds only the key.
 */
public class IJeiUserInput {
    private final InputConstants.Key key;

    public IJeiUserInput(InputConstants.Key key) {
        this.key = key;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
