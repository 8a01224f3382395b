// Stand-in for com.moakiee.ae2lt.me.key.LightningKey (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.me.key;

public class LightningKey {
    public static class Tier {
    }
}
