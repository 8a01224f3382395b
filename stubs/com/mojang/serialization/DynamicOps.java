// Stand-in for Mojang's DynamicOps: how a codec reads and writes one data format (JSON, NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    /** A map with string keys, in the order given. */
    T createMap(Map<String, T> values);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<List<T>> getList(T input);

    /**
     * Map keys here are plain strings, while DFU's DynamicOps keys maps by values of the format
     * type T.
     */
    DataResult<Map<String, T>> getMap(T input);
}
