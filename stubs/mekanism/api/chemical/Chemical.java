// Stand-in for Mekanism's Chemical: a gas/slurry/infusion type, identified by its registry entry.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

public class Chemical {
    public boolean isEmptyType() {
        return this == MekanismAPI.EMPTY_CHEMICAL;
    }

    @Override
    public String toString() {
        return "Chemical[" + MekanismAPI.CHEMICAL_REGISTRY.getKey(this) + "]";
    }
}
