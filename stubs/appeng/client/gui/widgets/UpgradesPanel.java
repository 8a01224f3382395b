// Stand-in for AE2's UpgradesPanel: the side panel listing a screen's upgrade slots (drawing is not done here).
package appeng.client.gui.widgets;

import java.util.List;

import net.minecraft.world.inventory.Slot;

public class UpgradesPanel {
    private final List<Slot> slots;

    public UpgradesPanel(List<Slot> slots) {
        this.slots = slots;
    }

    /** The upgrade slots shown (the active ones). */
    public int getUpgradeSlotCount() {
        int count = 0;
        for (Slot slot : slots) {
            if (slot.isActive()) count++;
        }
        return count;
    }
}
