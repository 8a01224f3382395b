// Stand-in for Data Energistics' CountedCraftingRoutingMode: how a capacity is routed.
package com.fish_dan_.data_energistics.api.crafting.dispatch;

public enum CountedCraftingRoutingMode {
    AGGREGATE
}
