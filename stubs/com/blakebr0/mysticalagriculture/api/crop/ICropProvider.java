// Stand-in for com.blakebr0.mysticalagriculture.api.crop.ICropProvider (skeleton: members are added from the mod's callers).
package com.blakebr0.mysticalagriculture.api.crop;

public class ICropProvider {
}
