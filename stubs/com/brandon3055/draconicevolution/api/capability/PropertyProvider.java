// Stand-in for Draconic Evolution's PropertyProvider: something with an identity and named configurable properties.
package com.brandon3055.draconicevolution.api.capability;

import java.util.UUID;

public interface PropertyProvider {
    UUID getIdentity();

    boolean hasDecimal(String name);

    DecimalProperty getDecimal(String name);

    boolean hasInt(String name);

    IntegerProperty getInt(String name);

    record DecimalProperty(String name, double value) {
        public double getValue() {
            return value;
        }
    }

    record IntegerProperty(String name, int value) {
        public int getValue() {
            return value;
        }
    }
}
