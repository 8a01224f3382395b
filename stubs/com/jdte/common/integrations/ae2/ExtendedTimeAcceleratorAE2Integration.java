// Stand-in for com.jdte.common.integrations.ae2.ExtendedTimeAcceleratorAE2Integration (skeleton: members are added from the mod's callers).
package com.jdte.common.integrations.ae2;

public class ExtendedTimeAcceleratorAE2Integration {
    public static class Result {
    }
}
