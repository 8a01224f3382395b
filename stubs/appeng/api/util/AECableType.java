// Stand-in for appeng.api.util.AECableType (skeleton: members are added from the mod's callers).
package appeng.api.util;

public class AECableType {
}
