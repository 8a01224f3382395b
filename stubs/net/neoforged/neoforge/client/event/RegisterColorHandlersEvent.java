// Stand-in for net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Block {
    }
    public static class Item {
    }
}
