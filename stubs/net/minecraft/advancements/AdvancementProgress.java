// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) { this.advancement = advancement; }

    /** Grants the criterion; false when it is unknown or was already granted. */
    public boolean grantProgress(String criterion) {
        return advancement.criteria().containsKey(criterion) && completed.add(criterion);
    }

    /**
     * Needs every criterion here; Minecraft needs one criterion from each requirement group.
     */
    public boolean isDone() { return !advancement.criteria().isEmpty() && completed.containsAll(advancement.criteria().keySet()); }

}
