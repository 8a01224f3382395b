// Stand-in for mezz.jei.api.gui.builder.ITooltipBuilder (skeleton: members are added from the mod's callers).
package mezz.jei.api.gui.builder;

public class ITooltipBuilder {
}
