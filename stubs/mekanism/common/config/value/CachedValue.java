// Stand-in for Mekanism's cached config values: a value with its default, changeable by the host.
package mekanism.common.config.value;

public final class CachedValue<T> {
    private T value;

    public CachedValue(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
