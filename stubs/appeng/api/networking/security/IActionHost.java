// Stand-in for AE2's IActionHost: a machine that acts on a grid through one of its nodes.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

public interface IActionHost {
    IGridNode getActionableNode();
}
