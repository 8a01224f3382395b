// Stand-in for AE2's ICraftingSimulationRequester: who a crafting calculation is made for.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;

@FunctionalInterface
public interface ICraftingSimulationRequester {
    IActionSource getActionSource();
}
