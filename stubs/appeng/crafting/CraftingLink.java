// Stand-in for AE2's CraftingLink: one side (requester or CPU) of a running job's link, saved by craft id.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingRequester;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class CraftingLink implements ICraftingLink {
    private final UUID craftId;
    private final ICraftingRequester requester;
    private boolean canceled;
    private boolean done;
    /** Shared state of the requester's and the CPU's links of one job; null while not tied. */
    private CraftingLinkNexus tie;

    public CraftingLink(UUID craftId, ICraftingRequester requester) {
        this.craftId = craftId;
        this.requester = requester;
    }

    /** Reads a link saved by writeToNBT, for the given requester. */
    public CraftingLink(CompoundTag data, ICraftingRequester requester) {
        this.craftId = data.getUUID("craftId");
        this.canceled = data.getBoolean("canceled");
        this.done = data.getBoolean("done");
        this.requester = data.getBoolean("req") ? requester : null;
    }

    public ICraftingRequester getRequester() {
        return requester;
    }

    public void setNexus(CraftingLinkNexus nexus) {
        this.tie = nexus;
    }

    /** Marks the job finished and tells the requester. */
    public void markDone() {
        if (done || canceled) return;
        done = true;
        if (requester != null) requester.jobStateChange(this);
    }

    /** Marks the job canceled without touching the CPU. */
    public void markCanceled() {
        if (done || canceled) return;
        canceled = true;
        if (requester != null) requester.jobStateChange(this);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public void cancel() {
        if (done || canceled) return;
        if (tie != null) tie.cancel();
        else markCanceled();
    }

    @Override
    public void writeToNBT(CompoundTag tag) {
        tag.putUUID("craftId", craftId);
        tag.putBoolean("canceled", canceled);
        tag.putBoolean("done", done);
        tag.putBoolean("req", requester != null);
    }

    @Override
    public UUID getCraftingID() {
        return craftId;
    }

    @Override
    public String toString() {
        return "CraftingLink[" + craftId + (done ? ", done" : canceled ? ", canceled" : "") + "]";
    }
}
