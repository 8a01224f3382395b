// Stand-in for FTB Quests' ServerQuestFile: the server's quest file, held in INSTANCE.
package dev.ftb.mods.ftbquests.quest;

import java.util.Optional;

public class ServerQuestFile extends BaseQuestFile {
    /**
     * Nothing in this stub assigns INSTANCE, so getInstance stays empty until a caller sets it;
     * FTB Quests sets it when the server starts.
     */
    public static ServerQuestFile INSTANCE;

    public static Optional<ServerQuestFile> getInstance() {
        return Optional.ofNullable(INSTANCE);
    }

    @Override
    public boolean isServerSide() {
        return true;
    }
}
