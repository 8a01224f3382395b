package com.zendetor.production;

/** Gives access to a machine's multiplication upgrade. */
public interface MultiplicationHost {
    /**
     * The upgrade that holds this machine's card and its retained overflow.
     */
    MultiplicationUpgrade multiplicationUpgrade();
}
