// Stand-in for com.brandon3055.draconicevolution.api.DataComponentAccessor (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api;

public class DataComponentAccessor {
    public static class Setter {
    }
}
