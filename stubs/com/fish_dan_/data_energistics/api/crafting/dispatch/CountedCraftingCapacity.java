// Stand-in for Data Energistics' CountedCraftingCapacity: how many crafts a target may take, with lower and upper bounds.
package com.fish_dan_.data_energistics.api.crafting.dispatch;

import java.util.OptionalLong;

public record CountedCraftingCapacity(CountedCraftingTarget target, CountedCraftingRoutingMode routingMode,
        OptionalLong guaranteed, OptionalLong maximum) {
}
