// Stand-in for AE2's GridEvent: base of events posted to a grid.
package appeng.api.networking.events;

public abstract class GridEvent {
}
