// Stand-in for AE2's ExternalStorageStrategy: makes an ME storage view of a block's inventory.
package appeng.api.behaviors;

import appeng.api.storage.MEStorage;

public interface ExternalStorageStrategy {
    /** The storage view; the callback runs after each real insert or extract. */
    MEStorage createWrapper(boolean extractableOnly, Runnable injectOrExtractCallback);
}
