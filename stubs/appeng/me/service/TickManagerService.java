// Stand-in for appeng.me.service.TickManagerService (skeleton: members are added from the mod's callers).
package appeng.me.service;

public class TickManagerService {
}
