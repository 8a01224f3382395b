// Stand-in for appeng.api.networking.ticking.TickingRequest (skeleton: members are added from the mod's callers).
package appeng.api.networking.ticking;

public class TickingRequest {
}
