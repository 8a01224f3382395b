// Stand-in for Data Energistics' CountedCraftingTarget: where counted crafts go; provider() is the provider as a whole.
package com.fish_dan_.data_energistics.api.crafting.dispatch;

public record CountedCraftingTarget(String name) {
    private static final CountedCraftingTarget PROVIDER = new CountedCraftingTarget("provider");

    public static CountedCraftingTarget provider() {
        return PROVIDER;
    }
}
