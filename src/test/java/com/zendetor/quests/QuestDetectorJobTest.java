/*
 * Builds an FTB Quests file in memory, installs it as ServerQuestFile.INSTANCE, places a quests
 * detector on top of a powered ME grid stocked with items, then ticks the world and reads team
 * progress. Grid items are expected to count toward the item tasks of the team whose member first
 * placed a detector there. Rewards are claimed on completion unless the detector was clicked.
 * Consuming tasks and sequential tasks out of turn get no progress. Team data is created before
 * INSTANCE is set, and the detector is placed only after that.
 */
package com.zendetor.quests;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.QuestDetectorBlockEntity;
import com.zendetor.TestWorld;

import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.reward.XPReward;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuestDetectorJobTest {
    @Test
    void itemsInTheGridCompleteTheTeamsTaskAndTheRewardIsClaimed() {
        var owner = TestWorld.player();
        var file = new ServerQuestFile();
        var quest = file.addChapter().addQuest();
        var task = task(file, quest, Items.IRON_INGOT, 16);
        quest.addReward(new XPReward(file.newID(), quest, 50));
        var data = file.getOrCreateTeamData(team(owner));
        ServerQuestFile.INSTANCE = file;

        detectorOnGrid(owner, TestWorld.freeSpot(), Map.of(Items.IRON_INGOT, 16L));
        TestWorld.tick(5);

        assertEquals(16, data.getProgress(task));
        assertTrue(data.isCompleted(quest));
        // The 50 XP reward reached the player even though the test made no claim.
        assertEquals(50, owner.totalExperience);
    }

    private static UUID team(ServerPlayer player) {
        // Id of the player's team, the key under which the quest file keeps progress.
        return FTBTeamsAPI.api().getManager().getPlayerTeam(player.getUUID()).getId();
    }

    private static ItemTask task(ServerQuestFile file, Quest quest, Item item, long count) {
        // The returned task is what progress is read against; count is the amount the task needs.
        return quest.addTask(new ItemTask(file.newID(), quest).setStackAndCount(new ItemStack(item), count));
    }

    /** A powered grid holding the items, on which the player's detector is placed. */
    private static QuestDetectorBlockEntity detectorOnGrid(ServerPlayer player, BlockPos spot, Map<Item, Long> items) {
        // The protection host only serves as a powered grid node here; items go in with MODULATE,
        // so they are really stored.
        var grid = TestWorld.power(TestWorld.place("ae_container_protection", spot, player), 100_000);
        items.forEach((item, amount) -> grid.getStorageService().getInventory().insert(AEItemKey.of(item), amount,
                Actionable.MODULATE, IActionSource.empty()));
        return TestWorld.place("ae_quests_detector", spot.relative(Direction.UP), player);
    }

    @Test
    void theGridCountsForItsFirstPlacersTeamAndAClickSwitchesAutoClaimOff() {
        var first = TestWorld.player();
        var second = TestWorld.player();
        var file = new ServerQuestFile();
        var quest = file.addChapter().addQuest();
        var task = task(file, quest, Items.IRON_INGOT, 16);
        quest.addReward(new XPReward(file.newID(), quest, 50));
        var firstData = file.getOrCreateTeamData(team(first));
        var secondData = file.getOrCreateTeamData(team(second));
        ServerQuestFile.INSTANCE = file;

        var spot = TestWorld.freeSpot();
        var detector = detectorOnGrid(first, spot, Map.of(Items.IRON_INGOT, 16L));
        var level = TestWorld.level();
        // The first player right-clicks their detector with an empty hand before any tick, which
        // the test expects to stop auto-claiming.
        level.getBlockState(detector.getBlockPos()).useWithoutItem(level, first,
                new BlockHitResult(Vec3.atCenterOf(detector.getBlockPos()), Direction.UP, detector.getBlockPos(), false));
        // The second player's detector stands on the first one, two blocks above the grid block.
        TestWorld.place("ae_quests_detector", spot.relative(Direction.UP, 2), second);
        TestWorld.tick(5);

        assertTrue(firstData.isCompleted(quest));
        assertEquals(0, first.totalExperience);
        // The quest completes for the first team with no XP paid out, and the second team gets
        // nothing from the same grid.
        assertEquals(0, secondData.getProgress(task));
    }

    @Test
    void consumingTasksAndLaterTasksOfASequentialQuestWaitTheirTurn() {
        var owner = TestWorld.player();
        var file = new ServerQuestFile();
        var sequential = file.addChapter().addQuest();
        sequential.setRequireSequentialTasks(true);
        var opening = task(file, sequential, Items.DIAMOND, 5);
        var later = task(file, sequential, Items.IRON_INGOT, 16);
        var consuming = task(file, file.addChapter().addQuest(), Items.GOLD_INGOT, 4);
        consuming.setConsumeItems(true);
        var data = file.getOrCreateTeamData(team(owner));
        ServerQuestFile.INSTANCE = file;

        detectorOnGrid(owner, TestWorld.freeSpot(), Map.of(Items.IRON_INGOT, 16L, Items.GOLD_INGOT, 4L));
        TestWorld.tick(5);
        // The opening diamond task is unmet, so the later iron task gets nothing despite 16 iron
        // in the grid, and the 4 gold do not feed a task that consumes items.
        assertEquals(0, data.getProgress(later));
        assertEquals(0, data.getProgress(consuming));

        data.setProgress(opening, 5);
        // Once the opening task is set done by hand, one detector interval is enough for the iron
        // task to reach 16.
        TestWorld.tick(FtbQuestDetector.INTERVAL);
        assertEquals(16, data.getProgress(later));
        assertEquals(0, data.getProgress(consuming));
    }
}
