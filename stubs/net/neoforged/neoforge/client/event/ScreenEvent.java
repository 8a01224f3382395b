// Stand-in for net.neoforged.neoforge.client.event.ScreenEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
    public static class MouseButtonPressed {
        public static class Pre {
        }
    }
    public static class MouseButtonReleased {
        public static class Pre {
        }
    }
}
