// Stand-in for FTB Quests' ClearFileCacheEvent: fired with the quest file whose caches were cleared.
package dev.ftb.mods.ftbquests.events;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbquests.quest.BaseQuestFile;

import java.util.function.Consumer;

public final class ClearFileCacheEvent {
    public static final Event<Consumer<BaseQuestFile>> EVENT =
            new Event<>(listeners -> file -> listeners.forEach(l -> l.accept(file)));

    private ClearFileCacheEvent() {
    }
}
