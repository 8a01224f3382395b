// Stand-in for appeng.api.AECapabilities (skeleton: members are added from the mod's callers).
package appeng.api;

public class AECapabilities {
}
