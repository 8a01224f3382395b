// Stand-in for appeng.api.networking.security.IActionSource (skeleton: members are added from the mod's callers).
package appeng.api.networking.security;

public class IActionSource {
}
