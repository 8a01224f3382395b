/*
 * Reports whether the fluid laser is enabled by passing the id ae_fluid_laser_base to
 * MachineAvailability.
 */
package com.zendetor.laser;

import com.zendetor.MachineAvailability;

public final class FluidLaserAvailability {
    private FluidLaserAvailability() {
    }

    public static boolean enabled() {
        return MachineAvailability.enabled("ae_fluid_laser_base");
    }
}
