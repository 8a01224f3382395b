// Stand-in for com.moakiee.ae2lt.config.AE2LTCommonConfig (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.config;

public class AE2LTCommonConfig {
}
