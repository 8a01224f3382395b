// Stand-in for Mystical Agriculture's ICropProvider: an item or block that belongs to a crop.
package com.blakebr0.mysticalagriculture.api.crop;

public interface ICropProvider {
    Crop getCrop();
}
