// Stand-in for com.moakiee.ae2lt.menu.TianshuWirelessPatternEncodingTermMenu (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.menu;

public class TianshuWirelessPatternEncodingTermMenu {
}
