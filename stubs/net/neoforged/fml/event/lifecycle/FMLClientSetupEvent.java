// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (skeleton: members are added from the mod's callers).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
