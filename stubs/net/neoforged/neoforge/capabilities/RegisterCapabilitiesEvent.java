// Stand-in for net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.capabilities;

public class RegisterCapabilitiesEvent {
}
