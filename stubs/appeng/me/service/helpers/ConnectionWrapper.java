// Stand-in for appeng.me.service.helpers.ConnectionWrapper (skeleton: members are added from the mod's callers).
package appeng.me.service.helpers;

public class ConnectionWrapper {
}
