// Stand-in for AE2's PatternEncodingTermMenu: the encoding terminal's menu with mode and processing grids.
// The grids are slots holding wrapped generic stacks.
package appeng.menu.me.items;

import appeng.menu.AEBaseMenu;
import appeng.parts.encoding.EncodingMode;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

public class PatternEncodingTermMenu extends AEBaseMenu {
    /** Sizes of the terminal's processing grids here. */
    public static final int PROCESSING_INPUT_SLOTS = 81;
    public static final int PROCESSING_OUTPUT_SLOTS = 27;

    public static final MenuType<PatternEncodingTermMenu> TYPE = new MenuType<>(
            (id, inventory) -> new PatternEncodingTermMenu(id, inventory, null), FeatureFlags.DEFAULT_FLAGS);

    private final Slot[] processingInputSlots;
    private final Slot[] processingOutputSlots;
    private EncodingMode mode = EncodingMode.CRAFTING;

    public PatternEncodingTermMenu(int id, Inventory playerInventory, Object host) {
        this(TYPE, id, playerInventory, host);
    }

    protected PatternEncodingTermMenu(MenuType<?> type, int id, Inventory playerInventory, Object host) {
        super(type, id, playerInventory, host);
        // Each grid gets its own SimpleContainer made here, so its slots hold items only inside
        // this menu; in AE2 these slots write to the terminal's own pattern encoding inventories.
        processingInputSlots = grid(PROCESSING_INPUT_SLOTS);
        processingOutputSlots = grid(PROCESSING_OUTPUT_SLOTS);
    }

    private static Slot[] grid(int size) {
        SimpleContainer container = new SimpleContainer(size);
        Slot[] slots = new Slot[size];
        for (int i = 0; i < size; i++) slots[i] = new Slot(container, i, 0, 0);
        return slots;
    }

    public Slot[] getProcessingInputSlots() {
        return processingInputSlots;
    }

    public Slot[] getProcessingOutputSlots() {
        return processingOutputSlots;
    }

    public EncodingMode getMode() {
        return mode;
    }

    public void setMode(EncodingMode mode) {
        this.mode = mode;
    }
}
