// Stand-in for Minecraft's InteractionResult: the outcome of using a block, item or entity.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    SUCCESS_NO_ITEM_USED,
    CONSUME,
    CONSUME_PARTIAL,
    PASS,
    FAIL;

    public static InteractionResult sidedSuccess(boolean clientSide) { return clientSide ? SUCCESS : CONSUME; }

    /** Whether the use took the click (nothing after it acts on the same click). */
    public boolean consumesAction() { return this != PASS && this != FAIL; }
}
