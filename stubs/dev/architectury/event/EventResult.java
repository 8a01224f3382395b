// Stand-in for dev.architectury.event.EventResult (skeleton: members are added from the mod's callers).
package dev.architectury.event;

public class EventResult {
}
