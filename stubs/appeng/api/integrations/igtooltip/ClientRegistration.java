// Stand-in for appeng.api.integrations.igtooltip.ClientRegistration (skeleton: members are added from the mod's callers).
package appeng.api.integrations.igtooltip;

public class ClientRegistration {
}
