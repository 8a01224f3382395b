// Stand-in for AE2's TooltipProvider: a plugin found through META-INF/services that registers in-game tooltip rows.
package appeng.api.integrations.igtooltip;

public interface TooltipProvider {
    default void registerCommon(CommonRegistration registration) {
    }

    default void registerClient(ClientRegistration registration) {
    }
}
