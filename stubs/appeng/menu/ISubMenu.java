// Stand-in for AE2's ISubMenu: a menu opened from another host's menu, able to return to it.
package appeng.menu;

import appeng.api.storage.ISubMenuHost;

public interface ISubMenu {
    ISubMenuHost getHost();
}
