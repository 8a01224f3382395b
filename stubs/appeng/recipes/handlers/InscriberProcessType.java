// Stand-in for AE2's InscriberProcessType: whether an inscriber recipe keeps its top/bottom items (INSCRIBE) or uses them up (PRESS).
package appeng.recipes.handlers;

public enum InscriberProcessType {
    INSCRIBE,
    PRESS
}
