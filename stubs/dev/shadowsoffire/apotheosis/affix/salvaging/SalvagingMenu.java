// Stand-in for dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingMenu (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.affix.salvaging;

public class SalvagingMenu {
}
