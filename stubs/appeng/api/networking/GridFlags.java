// Stand-in for AE2's GridFlags: special properties of a grid node (here only whether it needs a channel).
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
