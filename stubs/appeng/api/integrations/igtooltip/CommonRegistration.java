// Stand-in for appeng.api.integrations.igtooltip.CommonRegistration (skeleton: members are added from the mod's callers).
package appeng.api.integrations.igtooltip;

public class CommonRegistration {
}
