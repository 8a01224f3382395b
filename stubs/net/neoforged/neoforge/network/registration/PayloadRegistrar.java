// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
