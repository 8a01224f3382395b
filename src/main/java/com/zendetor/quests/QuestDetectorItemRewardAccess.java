package com.zendetor.quests;

public interface QuestDetectorItemRewardAccess {
    /**
     * True when the reward is skipped for a player already holding the item. Such rewards also
     * need a player.
     */
    boolean ae2mm$onlyOne();

    /**
     * Upper bound of the random bonus added to the item count, or a negative
     * value when the reward can't be filled automatically.
     */
    int ae2mm$randomBonus();
}
