// Stand-in for AE2's SlotSemantics: the slot roles used by the stand-in menus.
package appeng.menu;

public final class SlotSemantics {
    /**
     * Only four roles; AE2's SlotSemantics defines many more.
     */
    public static final SlotSemantic UPGRADE = new SlotSemantic("UPGRADE");
    public static final SlotSemantic MACHINE_INPUT = new SlotSemantic("MACHINE_INPUT");
    public static final SlotSemantic MACHINE_OUTPUT = new SlotSemantic("MACHINE_OUTPUT");
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY");

    private SlotSemantics() {
    }
}
