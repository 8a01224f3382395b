// Stand-in for com.blakebr0.mysticalagriculture.api.crop.Crop (skeleton: members are added from the mod's callers).
package com.blakebr0.mysticalagriculture.api.crop;

public class Crop {
}
