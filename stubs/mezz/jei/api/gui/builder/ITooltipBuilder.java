// Stand-in for JEI's ITooltipBuilder: collects tooltip lines; getLines() reads them back.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * JEI's is an interface whose add takes any FormattedText; here only Components are accepted.
 */
public class ITooltipBuilder {
    private final List<Component> lines = new ArrayList<>();

    public void add(Component line) {
        lines.add(line);
    }

    public void addAll(Collection<? extends Component> more) {
        lines.addAll(more);
    }

    /** Stand-in-only: the lines added so far. */
    public List<Component> getLines() {
        return List.copyOf(lines);
    }
}
