// Stand-in for com.moakiee.ae2lt.client.tianshu.TianshuRecipeTransferContext (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.client.tianshu;

public class TianshuRecipeTransferContext {
}
