// Stand-in for AE2's CraftingLinkNexus: ties the requester's and the CPU's links of one job together.
package appeng.crafting;

import appeng.crafting.execution.CraftingCpuLogic;

import java.util.UUID;

public class CraftingLinkNexus {
    private final UUID craftId;
    private final CraftingCpuLogic cpu;
    private CraftingLink requesterLink;
    private CraftingLink cpuLink;

    public CraftingLinkNexus(UUID craftId, CraftingCpuLogic cpu) {
        this.craftId = craftId;
        this.cpu = cpu;
    }

    public UUID getCraftingID() {
        return craftId;
    }

    public void setRequesterLink(CraftingLink link) {
        if (requesterLink != null && requesterLink != link) requesterLink.setNexus(null);
        this.requesterLink = link;
        if (link != null) link.setNexus(this);
    }

    public CraftingLink getRequesterLink() {
        return requesterLink;
    }

    public void setCpuLink(CraftingLink link) {
        this.cpuLink = link;
        link.setNexus(this);
    }

    /** Cancels the job on its CPU and both links. */
    public void cancel() {
        cpu.cancel();
    }

    public void markDone() {
        if (cpuLink != null) cpuLink.markDone();
        if (requesterLink != null) requesterLink.markDone();
    }

    public void markCanceled() {
        if (cpuLink != null) cpuLink.markCanceled();
        if (requesterLink != null) requesterLink.markCanceled();
    }
}
