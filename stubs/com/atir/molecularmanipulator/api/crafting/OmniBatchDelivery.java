// Stand-in for com.atir.molecularmanipulator.api.crafting.OmniBatchDelivery (skeleton: members are added from the mod's callers).
package com.atir.molecularmanipulator.api.crafting;

public class OmniBatchDelivery {
    public static class Backpressure {
    }
    public static class Ownership {
    }
    public static class RejectReason {
    }
    public static class Rejection {
    }
}
