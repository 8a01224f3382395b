// Stand-in for appeng.menu.me.items.PatternEncodingTermMenu (skeleton: members are added from the mod's callers).
package appeng.menu.me.items;

public interface PatternEncodingTermMenu {
}
