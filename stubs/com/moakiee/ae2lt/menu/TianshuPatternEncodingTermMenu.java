// Stand-in for com.moakiee.ae2lt.menu.TianshuPatternEncodingTermMenu (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.menu;

public class TianshuPatternEncodingTermMenu {
}
