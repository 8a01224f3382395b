// Stand-in for AE2's ICraftingLink: the handle of a running crafting job shared by its CPU and requester.
package appeng.api.networking.crafting;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public interface ICraftingLink {
    boolean isCanceled();

    boolean isDone();

    void cancel();

    void writeToNBT(CompoundTag tag);

    UUID getCraftingID();
}
