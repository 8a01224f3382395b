// Stand-in for dev.shadowsoffire.apotheosis.socket.gem.GemItem (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.socket.gem;

public class GemItem {
}
