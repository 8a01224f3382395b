// Stand-in for Brandon's Core's ManagedBool: a named boolean field of a block entity.
package com.brandon3055.brandonscore.lib.datamanager;

public class ManagedBool {
    /** The field's save name. */
    private final String name;
    /**
     * Never saved or synced in this stub, unlike Brandon's Core's managed fields.
     */
    private boolean value;

    public ManagedBool(String name) {
        this.name = name;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
