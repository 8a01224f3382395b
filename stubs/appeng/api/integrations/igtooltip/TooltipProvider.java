// Stand-in for appeng.api.integrations.igtooltip.TooltipProvider (skeleton: members are added from the mod's callers).
package appeng.api.integrations.igtooltip;

public interface TooltipProvider {
}
