// Stand-in for net.neoforged.fml.common.EventBusSubscriber (skeleton: members are added from the mod's callers).
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
}
