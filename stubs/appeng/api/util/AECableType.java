// Stand-in for AE2's AECableType: which cable look a block asks for on a side.
package appeng.api.util;

public enum AECableType {
    GLASS,
    SMART
}
