// Stand-in for Mekanism's ChemicalStack: a chemical and an amount (mB), compared by both.
package mekanism.api.chemical;

import java.util.Objects;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;

/**
 * A null holder reads as the empty chemical; a stack with amount at most zero is empty, so an
 * amount of -5 reads as 0.
 */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0L);

    private final Holder<Chemical> chemical;
    private final long amount;

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public Chemical getChemical() {
        return chemical == null ? MekanismAPI.EMPTY_CHEMICAL : chemical.value();
    }

    public Holder<Chemical> getChemicalHolder() {
        return chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0L : amount;
    }

    public boolean isEmpty() {
        return amount <= 0L || getChemical().isEmptyType();
    }

    public ChemicalStack copyWithAmount(long newAmount) {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, newAmount);
    }

    public ChemicalStack copy() {
        return copyWithAmount(amount);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChemicalStack other && getChemical() == other.getChemical()
                && getAmount() == other.getAmount();
    }

    @Override
    public int hashCode() {
        return Objects.hash(System.identityHashCode(getChemical()), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " " + MekanismAPI.CHEMICAL_REGISTRY.getKey(getChemical());
    }
}
