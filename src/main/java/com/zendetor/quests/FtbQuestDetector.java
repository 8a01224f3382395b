/*
 * Links AE2 grid storage and crafting signals to FTB Quests item tasks. Each grid elects one
 * detector machine as leader, and the team of the player who placed it has its incomplete item
 * tasks checked against what that grid holds, receives or crafts. Callbacks and FTB events only
 * record dirty state: machines to re-elect, teams to refresh, pending evidence per task, claim
 * jobs. The server tick drains that state under fixed budgets, in this order: catalog rebuild,
 * leader election, team refresh, grid scans, progress commits, reward claims. GridWork (per
 * storage), TeamView (per team) and QuestDetectorHistory (best amount seen per task) hold the
 * shared state between those steps.
 */
package com.zendetor.quests;

import appeng.api.config.FuzzyMode;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.zendetor.ZendeTor;
import com.zendetor.QuestDetectorBlockEntity;

import dev.architectury.event.EventResult;
import dev.ftb.mods.ftbquests.events.ClearFileCacheEvent;
import dev.ftb.mods.ftbquests.events.ObjectCompletedEvent;
import dev.ftb.mods.ftbquests.integration.item_filtering.ItemMatchingSystem;
import dev.ftb.mods.ftbquests.item.MissingItem;
import dev.ftb.mods.ftbquests.quest.Quest;
import dev.ftb.mods.ftbquests.quest.ServerQuestFile;
import dev.ftb.mods.ftbquests.quest.TeamData;
import dev.ftb.mods.ftbquests.quest.reward.Reward;
import dev.ftb.mods.ftbquests.quest.task.ItemTask;
import dev.ftb.mods.ftbquests.quest.task.Task;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.TeamEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FtbQuestDetector implements QuestDetectorSignals.Handler {

    // Per-tick work budgets.
    private static final int GRID_ROUNDS_PER_TICK = 2;
    /**
     * Pending entries a single scan may process; any left over keep the grid scheduled for a later
     * round.
     */
    private static final int TASKS_PER_ROUND = 64;
    /**
     * Queued progress values written to quest data per tick, oldest first.
     */
    private static final int PROGRESS_PER_TICK = 16;
    private static final int CPU_VARIANTS_PER_TASK = 128;
    /**
     * Teams whose task views are rebuilt per tick, taken from teamChanges in insertion order.
     */
    private static final int TEAM_REFRESHES_PER_TICK = 4;

    /**
     * Deterministic ordering for leader election and auto-claim machine choice. The lowest
     * placementOrder wins, then dimension id, then packed block position. For example, machines
     * with order 5 and 3 resolve to the one with 3, whatever order the grid lists them in.
     */
    private static final Comparator<QuestDetectorBlockEntity> FIRST =
            Comparator.comparingLong(QuestDetectorBlockEntity::placementOrder)
                    .thenComparing(machine -> machine.getLevel().dimension().location())
                    .thenComparingLong(machine -> machine.getBlockPos().asLong());

    // Minimum number of ticks between two scans of the same grid.
    static final int INTERVAL = 40;
    /**
     * Claim jobs advanced per tick; each advance hands rewards to one recipient.
     */
    private static final int CLAIMS_PER_TICK = 4;

    /**
     * Set by register so the static handlesAutomaticClaim can reach the live detector.
     */
    private static FtbQuestDetector instance;

    /**
     * Non-null only between started and stopped; most entry points return early while it is null.
     */
    private MinecraftServer server;
    private QuestDetectorHistory history;
    /**
     * Every catalog task by id, used to turn history TaskKeys back into tasks.
     */
    private Map<Long, ItemTask> tasksById = Map.of();
    /**
     * Largest max progress of any catalog task per item, used to cap crafting-plan counts in
     * submitted. For example, tasks on one item with 16 and 64 give 64.
     */
    private Map<Item, Long> maximumByItem = Map.of();
    /**
     * Quest file the catalog was built from. The tick compares it with the current instance, and
     * TeamData is checked against it by identity.
     */
    private ServerQuestFile file;
    private long tick;
    /**
     * While true the catalog is stale, so receive and submitted drop input and the tick rebuilds
     * before doing any other work.
     */
    private boolean rebuild = true;
    /**
     * Item to the eligible item tasks whose template is that item; immutable once built.
     */
    private Map<Item, List<ItemTask>> catalog = Map.of();

    /**
     * Keyed by storage identity, so teams bound to the same MEStorage share one GridWork. Entries
     * are created in bind and removed in detach when their last team leaves.
     */
    private final Map<MEStorage, GridWork> grids = new IdentityHashMap<>();
    /**
     * The GridWork and team each bound leader currently feeds; only elected leaders get an entry.
     */
    private final Map<QuestDetectorBlockEntity, Binding> bindings = new IdentityHashMap<>();
    /**
     * Placer UUID to the machines that player placed, used to re-evaluate them when that player's
     * team may have changed.
     */
    private final Map<UUID, Set<QuestDetectorBlockEntity>> owners = new HashMap<>();
    /**
     * Machines whose grid connection is re-read by updateMembers on the next tick.
     */
    private final Set<QuestDetectorBlockEntity> membershipChanges = new LinkedHashSet<>();
    /**
     * Last grid recorded per machine, so moving off a grid also re-elects the grid it left.
     */
    private final Map<QuestDetectorBlockEntity, IGrid> connectedGrids = new IdentityHashMap<>();
    /**
     * Grids whose leader must be chosen again.
     */
    private final Set<IGrid> elect = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<IGrid, QuestDetectorBlockEntity> leaders = new IdentityHashMap<>();
    /**
     * FIFO of pending automatic claims, with at most one job per team and quest.
     */
    private final LinkedHashMap<ClaimKey, ClaimJob> claims = new LinkedHashMap<>();
    /**
     * Views exist only for teams with at least one bound grid.
     */
    private final Map<UUID, TeamView> teams = new HashMap<>();
    private final Set<UUID> teamChanges = new LinkedHashSet<>();
    /**
     * Due tick to the grids due then; firstKey is always the earliest pending tick.
     */
    private final TreeMap<Long, LinkedHashSet<GridWork>> scheduled = new TreeMap<>();
    /**
     * Progress waiting to be written, per grid and task; merges keep the higher amount.
     */
    private final LinkedHashMap<ProgressKeyAndGrid, Long> progress = new LinkedHashMap<>();
    /**
     * Only register creates an instance.
     */
    private FtbQuestDetector() {}

    /**
     * Must run once at setup. It creates the single detector, installs it as the signal handler,
     * and subscribes it to server lifecycle, tick, quest and team events.
     */
    public static void register() {
        var detector = new FtbQuestDetector();
        instance = detector;
        QuestDetectorSignals.handler = detector;

        NeoForge.EVENT_BUS.addListener(detector::started);
        NeoForge.EVENT_BUS.addListener(detector::stopped);
        NeoForge.EVENT_BUS.addListener(detector::tick);
        // Client-side file cache clears are ignored; the rebuild itself waits in tick until the
        // file has finished loading.
        ClearFileCacheEvent.EVENT.register(file -> {
            if (file.isServerSide()) {
                detector.rebuild = true;
            }
        });
        // A completed task can change which tasks are incomplete or next in sequence, so the
        // team's view is refreshed.
        ObjectCompletedEvent.TASK.register(event -> {
            detector.refreshTeam(event.getData());
            return EventResult.pass();
        });
        // A completed quest refreshes the view and may also queue an automatic claim.
        ObjectCompletedEvent.QUEST.register(event -> {
            detector.refreshTeam(event.getData());
            detector.completed(event.getData(), event.getObject());
            return EventResult.pass();
        });
        // A team change or login can move a player's machines to another team, so they are
        // re-elected and rebound.
        TeamEvent.PLAYER_CHANGED.register(event -> detector.ownerChanged(event.getPlayerId()));
        TeamEvent.PLAYER_LOGGED_IN.register(event -> detector.ownerChanged(event.getPlayer().getUUID()));
    }

    /**
     * Caches the server and its history store and forces a catalog rebuild. Machines already
     * signalled through changed are queued again.
     */
    private void started(ServerStartedEvent event) {
        server = event.getServer();
        history = QuestDetectorHistory.get(server);
        rebuild = true;

        // Re-evaluate every known machine on the next tick.
        owners.values().forEach(membershipChanges::addAll);
    }

    /**
     * Stop events for another server instance are ignored. Everything else is reset, including
     * owners, so machines must signal changed again after the next start.
     */
    private void stopped(ServerStoppedEvent event) {
        if (server != event.getServer()) {
            return;
        }

        grids.clear();
        bindings.clear();
        owners.clear();
        membershipChanges.clear();
        connectedGrids.clear();
        elect.clear();
        leaders.clear();
        teams.clear();
        teamChanges.clear();
        scheduled.clear();
        progress.clear();
        claims.clear();
        file = null;
        server = null;
        tick = 0L;
        catalog = Map.of();
        tasksById = Map.of();
        maximumByItem = Map.of();
        history = null;
        rebuild = true;
    }

    /**
     * Only marks the team; updateTeam runs later from the tick. Teams without a bound grid and
     * client-side data are ignored.
     */
    private void refreshTeam(TeamData data) {
        if (server == null || !server.isSameThread() || !data.getFile().isServerSide() || !teams.containsKey(data.getTeamId())) {
            return;
        }

        teamChanges.add(data.getTeamId());
    }

    /**
     * Machines of this owner are re-elected, and each one's current team is refreshed because
     * rebinding may take the machine away from it.
     */
    private void ownerChanged(UUID owner) {
        var machines = owners.get(owner);
        if (machines != null) {
            membershipChanges.addAll(machines);
            for (var machine : machines) {
                var old = bindings.get(machine);
                if (old != null) {
                    teamChanges.add(old.team);
                }
            }
        }
    }

    /**
     * Accepts only live machines on the server thread. It indexes the machine by owner and queues
     * it for election on the next tick.
     */
    @Override
    public void changed(QuestDetectorBlockEntity machine) {
        if (!(machine.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || machine.isRemoved()) {
            return;
        }

        // A machine with no placer is not indexed by owner; it can still lead a grid, but bind
        // gives it no team.
        if (machine.placedBy() != null) {
            owners.computeIfAbsent(machine.placedBy(), ignored -> new HashSet<>()).add(machine);
        }
        membershipChanges.add(machine);
    }

    /**
     * Runs at once rather than on the tick: the machine is unbound now, and its last grid is
     * queued so another machine can take over.
     */
    @Override
    public void removed(QuestDetectorBlockEntity machine) {
        if (!(machine.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
            return;
        }

        membershipChanges.remove(machine);
        var grid = connectedGrids.remove(machine);
        if (grid != null) {
            elect.add(grid);
        }
        detach(machine);

        // Drop the machine from its owner's index.
        var machines = owners.get(machine.placedBy());
        if (machines != null) {
            machines.remove(machine);
            if (machines.isEmpty()) {
                owners.remove(machine.placedBy());
            }
        }
    }

    /**
     * Decided live from the grid's current nodes, not from leaders, so it can run ahead of the
     * next updateMembers.
     */
    @Override
    public boolean primary(QuestDetectorBlockEntity machine) {
        var grid = machine.connectedGrid();
        return grid != null && chooseLeader(grid) == machine;
    }

    /**
     * Only nodes whose owner still reports this same grid take part; returns null when none does.
     */
    private static QuestDetectorBlockEntity chooseLeader(IGrid grid) {
        QuestDetectorBlockEntity first = null;
        for (var node : grid.getMachineNodes(QuestDetectorBlockEntity.class)) {
            if (node.getOwner() instanceof QuestDetectorBlockEntity candidate
                    && candidate.connectedGrid() == grid
                    && (first == null || FIRST.compare(candidate, first) < 0)) {
                first = candidate;
            }
        }
        return first;
    }

    /**
     * Runs in two phases. First every changed machine puts its old and new grid into elect; then
     * each of those grids is re-elected. New leaders are bound only after every displaced leader
     * is detached, so a machine that left grid A to lead grid B is not unbound again by A's loop.
     */
    private void updateMembers() {
        // Takes a snapshot before clearing, so machines signalled later wait for the next tick.
        var changing = List.copyOf(membershipChanges);
        membershipChanges.clear();

        for (var machine : changing) {
            var old = connectedGrids.remove(machine);
            if (old != null) {
                elect.add(old);
            }

            var grid = machine.connectedGrid();
            if (grid != null) {
                connectedGrids.put(machine, grid);
                elect.add(grid);
            }
        }

        var next = new IdentityHashMap<IGrid, QuestDetectorBlockEntity>();
        for (var grid : elect) {
            var last = leaders.remove(grid);
            var first = chooseLeader(grid);
            // A leader that keeps its place is not detached; bind then returns early if its grid
            // and team are unchanged.
            if (last != null && last != first) {
                detach(last);
            }
            if (first != null) {
                next.put(grid, first);
            }
        }
        elect.clear();
        next.forEach((grid, machine) -> {
            leaders.put(grid, machine);
            bind(machine);
        });
    }

    private void completed(TeamData data, Quest quest) {
        // Queue an automatic claim for a completed, non-repeatable quest with supported
        // rewards; the rewards are handed out later in claimRewards.
        if (server == null || !server.isSameThread() || data.getFile() != file || quest.canBeRepeated()) {
            return;
        }

        var team = data.getTeamId();
        var view = teams.get(team);
        // Also requires a bound grid for the team, a loaded team manager, and at least one reward
        // QuestDetectorRewards supports.
        if (view == null || !FTBTeamsAPI.api().isManagerLoaded() || quest.getRewards().stream().noneMatch(QuestDetectorRewards::supports)) {
            return;
        }

        // Picks the best-ordered leader on this team's grids that has autoClaim on and is active
        // on that grid; its storage takes the rewards.
        QuestDetectorBlockEntity selected = null;
        for (var work : view.grids) {
            var first = leaders.get(work.grid);
            if (first != null && first.autoClaim() && first.activeGrid() == work.grid
                    && (selected == null || FIRST.compare(first, selected) < 0)) {
                selected = first;
            }
        }
        if (selected == null) {
            return;
        }

        var result = FTBTeamsAPI.api().getManager().getTeamByID(team);
        if (result.isEmpty()) {
            return;
        }

        // Members and owner without duplicates, kept only while still on this team. Online players
        // come first, since false sorts before true, then UUID order.
        var candidates = new HashSet<UUID>(result.get().getMembers());
        var owner = result.get().getOwner();
        if (owner != null) {
            candidates.add(owner);
        }
        var recipients = new ArrayDeque<>(candidates.stream()
                .filter(player -> team.equals(teamFor(player)))
                .sorted(Comparator.comparing((UUID player) -> server.getPlayerList().getPlayer(player) == null)
                        .thenComparing(Comparator.naturalOrder()))
                .toList());

        if (!recipients.isEmpty()) {
            // putIfAbsent keeps a job already in progress when the event repeats; initialSize lets
            // claimRewards know which claim is the first.
            claims.putIfAbsent(new ClaimKey(team, quest.getId()), new ClaimJob(quest, selected, recipients, recipients.size()));
        }
    }

    /**
     * Tells outside code whether this detector will hand out the reward. True only on the server
     * thread, for the current file and a supported reward, while a job for that team and quest is
     * queued.
     */
    public static boolean handlesAutomaticClaim(TeamData data, Reward reward) {
        var current = instance;
        return current != null
                && current.server != null
                && current.server.isSameThread()
                && data.getFile() == current.file
                && QuestDetectorRewards.supports(reward)
                && current.claims.containsKey(new ClaimKey(data.getTeamId(), reward.getQuest().getId()));
    }

    /**
     * Each pass removes the oldest job and serves one recipient. Putting an unfinished job back
     * appends it at the tail of the LinkedHashMap, so jobs take turns.
     */
    private void claimRewards() {
        for (int i = 0; i < CLAIMS_PER_TICK && !claims.isEmpty(); i++) {
            var iterator = claims.entrySet().iterator();
            var entry = iterator.next();
            var key = entry.getKey();
            var job = entry.getValue();
            iterator.remove();

            var machine = job.machine();
            var binding = bindings.get(machine);
            // The job is dropped outright, not re-queued, if its machine no longer leads the same
            // grid for that team or has autoClaim off.
            if (binding == null
                    || !binding.team.equals(key.team())
                    || !machine.autoClaim()
                    || machine.activeGrid() != binding.work.grid
                    || leaders.get(binding.work.grid) != machine) {
                continue;
            }

            // Jobs for quests that are no longer complete are dropped.
            var data = questData(key.team());
            if (data == null || !data.isCompleted(job.quest())) {
                continue;
            }

            var player = job.recipients().removeFirst();
            // Only the first claim of a job counts as shared. For example, with 3 recipients the
            // first claim leaves 2 and 2 + 1 == 3 gives true; the next leaves 1 and gives false.
            boolean shared = job.recipients().size() + 1 == job.initialSize();
            if (!job.recipients().isEmpty()) {
                claims.put(key, job);
            }
            // A recipient who left the team since queuing is skipped, but the rest of the job
            // stays queued.
            if (!key.team().equals(teamFor(player))) {
                continue;
            }
            // A failing claim is logged; any remaining recipients are still served on later
            // passes.
            try {
                QuestDetectorRewards.claim(
                        machine,
                        binding.work.storage,
                        data,
                        job.quest(),
                        player,
                        server.getPlayerList().getPlayer(player),
                        shared
                );
            } catch (RuntimeException exception) {
                ZendeTor.LOGGER.warn("Could not automatically claim quest {} for {}", key.quest(), player, exception);
            }
        }
    }

    /**
     * A held amount of zero carries no peak, so it is treated as a request to count the cached
     * inventory instead.
     */
    @Override
    public void received(MEStorage storage, AEItemKey key, long held) {
        receive(storage, key, held, held == 0L);
    }

    @Override
    public void receivedInStorage(MEStorage storage, AEItemKey key, long amount) {
        receive(storage, key, amount, true);
    }

    /**
     * Records evidence for every incomplete task on the item for each team bound to this storage.
     * Whether the task accepts the exact item is tested later in scan. The warehouse flag is OR-ed
     * so it stays set until the entry is scanned.
     */
    private void receive(MEStorage storage, AEItemKey key, long held, boolean warehouse) {
        if (server == null || !server.isSameThread() || rebuild || !catalog.containsKey(key.getItem())) {
            return;
        }

        var work = grids.get(storage);
        if (work == null) {
            return;
        }
        boolean queued = false;
        for (var team : work.members.keySet()) {
            var view = teams.get(team);
            var tasks = view == null ? null : view.byItem.get(key.getItem());
            if (tasks == null) {
                continue;
            }

            for (var task : tasks) {
                var pending = work.pending.computeIfAbsent(new ProgressKey(team, task), ignored -> new Evidence());
                pending.warehouse |= warehouse;
                if (held > 0L) {
                    pending.hold(key, held);
                }
                queued = true;
            }
        }

        if (queued) {
            schedule(work);
        }
    }

    /**
     * For a real crafting plan on a tracked grid, stores per-task proofs of the planned outputs
     * under the order id. They count only once finished reports success.
     */
    @Override
    public void submitted(IGrid grid, ICraftingPlan plan, UUID order) {
        if (server == null || history == null || rebuild || !server.isSameThread() || plan == null || plan.simulation()) {
            return;
        }

        var work = grids.get(grid.getStorageService().getInventory());
        // The storage may be tracked under a GridWork of a different grid object; such plans are
        // ignored.
        if (work == null || work.grid != grid) {
            return;
        }

        // Caps each planned output by maximumByItem; items outside the catalog get a limit of 0.
        var counts = QuestOrderOutputs.read(plan, key -> maximumByItem.getOrDefault(key.getItem(), 0L));
        if (counts.isEmpty()) {
            return;
        }

        var snapshot = new HashMap<QuestDetectorHistory.TaskKey, QuestDetectorHistory.Proof>();
        work.members.keySet().forEach(team -> {
            var view = teams.get(team);
            // Teams with no machine active on this grid get no proof.
            if (view == null || !online(work, team)) {
                return;
            }

            counts.forEach((item, amount) -> {
                for (var task : view.byItem.getOrDefault(item.getItem(), List.of())) {
                    if (!task.test(item.getReadOnlyStack())) {
                        continue;
                    }

                    var id = new QuestDetectorHistory.TaskKey(team, task.getId());
                    var proof = new QuestDetectorHistory.Proof(item, Math.min(amount, task.getMaxProgress()));
                    // When several items satisfy one task, the larger amount wins. For example,
                    // proofs of 10 and 30 keep 30.
                    snapshot.merge(id, proof, (old, next) -> next.amount() > old.amount() ? next : old);
                }
            });
        });

        history.submit(order, snapshot);
    }

    /**
     * The order's proofs are removed from history in every case and discarded on failure. On
     * success each one is recorded if its task still exists, is incomplete and accepts the item,
     * and warehouse scans are queued on the team's grids while the task is eligible.
     */
    @Override
    public void finished(UUID order, boolean success) {
        if (server == null || history == null || !server.isSameThread()) {
            return;
        }

        var proofs = history.finish(order);
        if (!success) {
            return;
        }
        proofs.forEach((key, proof) -> {
            var task = tasksById.get(key.task());
            var data = questData(key.team());
            // During a rebuild proofs are recorded without checks; updateTeam later prunes ones
            // whose task is gone or completed.
            if (rebuild || task != null && (data == null || !data.isCompleted(task)) && task.test(proof.item().getReadOnlyStack())) {
                history.record(key, proof);
                var view = teams.get(key.team());
                if (view != null && task != null && eligible(data, task)) {
                    view.grids.forEach(work -> queueWarehouse(work, key.team(), List.of(task)));
                }
            }
        });
    }

    /**
     * Asks the grid's next scan to re-count every active task of every bound team.
     */
    @Override
    public void mountsChanged(MEStorage storage) {
        if (server == null || !server.isSameThread()) {
            return;
        }

        var work = grids.get(storage);
        // Only request a new baseline when a bound team still has active tasks.
        if (work != null && work.members.keySet().stream().anyMatch(team -> !teams.get(team).all.isEmpty())) {
            work.needsBaseline = true;
            schedule(work);
        }
    }

    /**
     * Each active tick runs, in order: catalog rebuild, leader election, team refresh, up to two
     * due grid scans, commit, then claims. It returns early when nothing is dirty.
     */
    private void tick(ServerTickEvent.Post event) {
        if (server != event.getServer()) {
            return;
        }

        if (!rebuild && membershipChanges.isEmpty() && elect.isEmpty() && teamChanges.isEmpty()
                && scheduled.isEmpty() && progress.isEmpty() && claims.isEmpty()) {
            return;
        }

        // Stored before scans so each scan's next allowed tick is computed from this tick.
        tick = server.getTickCount();
        var current = ServerQuestFile.getInstance().orElse(null);

        // A new quest file instance also forces a rebuild, because tasks are compared by identity.
        if (current != file || rebuild) {
            // Wait until the quest file has finished loading before rebuilding the catalog.
            if (current == null || current.isLoading()) {
                return;
            }
            rebuildCatalog(current);
        }

        if (!membershipChanges.isEmpty() || !elect.isEmpty()) {
            updateMembers();
        }

        // Refreshes up to four teams, oldest request first.
        for (int i = 0; i < TEAM_REFRESHES_PER_TICK && !teamChanges.isEmpty(); i++) {
            var iterator = teamChanges.iterator();
            var team = iterator.next();
            iterator.remove();
            updateTeam(team);
        }

        // Only grids whose due tick has come; grids due on the same tick run in the order they
        // were scheduled.
        for (int i = 0; i < GRID_ROUNDS_PER_TICK && !scheduled.isEmpty() && scheduled.firstKey() <= tick; i++) {
            var entry = scheduled.firstEntry();
            var iterator = entry.getValue().iterator();
            var work = iterator.next();
            iterator.remove();
            if (entry.getValue().isEmpty()) {
                scheduled.pollFirstEntry();
            }

            // due of -1 lets schedule add the grid again. For example, a scan at tick 100 sets
            // next to 140, so leftover work is rescheduled at max(101, 140) = 140.
            work.due = -1L;
            work.next = tick + INTERVAL;
            scan(work);
            if (!work.pending.isEmpty()) {
                schedule(work);
            }
        }

        commit();
        if (!rebuild) {
            claimRewards();
        }
    }

    /**
     * Indexes only item tasks that neither consume items nor are craft-only or screen-only, from
     * non-repeatable quests, keyed by their template item.
     */
    private void rebuildCatalog(ServerQuestFile current) {
        var index = new HashMap<Item, List<ItemTask>>();
        for (Task task : current.getSubmitTasks()) {
            if (!(task instanceof ItemTask itemTask)) {
                continue;
            }
            if (itemTask.consumesResources()
                    || itemTask.isOnlyFromCrafting()
                    || itemTask.isTaskScreenOnly()
                    || itemTask.getQuest().canBeRepeated()) {
                continue;
            }

            var template = itemTask.getItemStack();
            // Skip empty, missing-item and item-filter templates.
            if (template.isEmpty()
                    || (Object) template.getItem() instanceof MissingItem
                    || ItemMatchingSystem.INSTANCE.isItemFilter(template)) {
                continue;
            }
            index.computeIfAbsent(template.getItem(), ignored -> new ArrayList<>()).add(itemTask);
        }

        // Immutable lists, so team views can share them with the catalog.
        var frozen = new HashMap<Item, List<ItemTask>>();
        index.forEach((item, tasks) -> frozen.put(item, List.copyOf(tasks)));
        catalog = Map.copyOf(frozen);
        var ids = new HashMap<Long, ItemTask>();
        var limits = new HashMap<Item, Long>();
        catalog.forEach((item, tasks) -> tasks.forEach(task -> {
            ids.put(task.getId(), task);
            limits.merge(item, task.getMaxProgress(), Math::max);
        }));
        tasksById = Map.copyOf(ids);
        maximumByItem = Map.copyOf(limits);
        file = current;
        rebuild = false;

        // Discard in-memory evidence from the old objects. Durable proofs are resolved
        // against the new objects when recalculating each team below.
        progress.clear();
        claims.clear();
        grids.values().forEach(work -> work.pending.clear());
        // Every tracked team is refreshed. Their sets are emptied so every active task counts as
        // newly active and gets a warehouse scan.
        teams.keySet().forEach(teamChanges::add);
        teams.values().forEach(view -> {
            view.all = Set.of();
            view.byItem = Map.of();
        });
    }

    /**
     * Binds on activeGrid and the placer's current team, and returns early when both are
     * unchanged. Otherwise the old binding is dropped first. A machine without a team stays
     * unbound.
     */
    private void bind(QuestDetectorBlockEntity machine) {
        var grid = machine.activeGrid();
        var team = grid == null ? null : teamFor(machine.placedBy());
        var old = bindings.get(machine);
        if (old != null && old.work.grid == grid && old.team.equals(team)) {
            return;
        }

        detach(machine);
        if (team == null) {
            return;
        }

        // All teams on the same storage share its GridWork.
        var storage = grid.getStorageService().getInventory();
        var work = grids.computeIfAbsent(storage, ignored -> new GridWork(grid, storage));
        var members = work.members.computeIfAbsent(team, ignored -> new LinkedHashSet<>());
        members.add(machine);
        bindings.put(machine, new Binding(work, team));

        var view = teams.get(team);
        if (view == null) {
            view = new TeamView();
            teams.put(team, view);
            // A new view starts empty; updateTeam fills it, and that step queues the warehouse
            // scans.
            teamChanges.add(team);
        }
        // A grid new to this team gets a warehouse scan of the team's active tasks.
        if (view.grids.add(work)) {
            queueWarehouse(work, team, view.all);
        }
    }

    /**
     * Drops the machine's binding. Team data on the GridWork is cleared only when that team's last
     * machine leaves: its pending evidence and uncommitted progress go. An empty GridWork leaves
     * grids and the schedule, and a team left with no grids loses its view and any queued refresh.
     */
    private void detach(QuestDetectorBlockEntity machine) {
        var old = bindings.remove(machine);
        if (old == null) {
            return;
        }

        var work = old.work;
        var members = work.members.get(old.team);
        members.remove(machine);
        if (!members.isEmpty()) {
            return;
        }

        work.members.remove(old.team);
        work.pending.keySet().removeIf(key -> key.team.equals(old.team));
        progress.keySet().removeIf(key -> key.work == work && key.key.team.equals(old.team));

        if (work.members.isEmpty()) {
            grids.remove(work.storage);
            if (work.due >= 0L) {
                var list = scheduled.get(work.due);
                list.remove(work);
                if (list.isEmpty()) {
                    scheduled.remove(work.due);
                }
            }
        }

        var view = teams.get(old.team);
        view.grids.remove(work);
        if (view.grids.isEmpty()) {
            teams.remove(old.team);
            teamChanges.remove(old.team);
        }
    }

    /**
     * Null when there is no owner, the team manager is not loaded, or the team is not valid.
     */
    private static UUID teamFor(UUID owner) {
        if (owner == null || !FTBTeamsAPI.api().isManagerLoaded()) {
            return null;
        }
        return FTBTeamsAPI.api().getManager().getTeamForPlayerID(owner)
                .filter(Team::isValid)
                .map(Team::getId)
                .orElse(null);
    }

    private TeamData questData(UUID team) {
        return file == null ? null : file.getNullableTeamData(team);
    }

    /**
     * Rebuilds byItem from every incomplete catalog task and all from the eligible ones; a locked
     * team gets empty sets. It then prunes stored proofs and queues warehouse scans.
     */
    private void updateTeam(UUID team) {
        var view = teams.get(team);
        if (view == null) {
            return;
        }

        var data = questData(team);
        var previous = view.all;
        var byItem = new HashMap<Item, List<ItemTask>>();
        var active = new HashSet<ItemTask>();

        if (data != null && !data.isLocked()) {
            catalog.forEach((item, tasks) -> {
                var scoped = tasks.stream().filter(task -> !data.isCompleted(task)).toList();
                if (!scoped.isEmpty()) {
                    byItem.put(item, scoped);
                    scoped.stream().filter(task -> eligible(data, task)).forEach(active::add);
                }
            });
        }

        // Keep only this team's incomplete tasks, and drop stored proofs for tasks
        // that are gone or already completed.
        view.byItem = byItem;
        view.all = active;
        if (history != null && data != null) {
            history.prune(team, id -> {
                var task = tasksById.get(id);
                return task != null && !data.isCompleted(task);
            });
        }

        // Only tasks that just became eligible are scanned. For example, with previous {A} and
        // active {A, B}, only B is queued.
        var newlyActive = active.stream().filter(task -> !previous.contains(task)).toList();
        view.grids.forEach(work -> queueWarehouse(work, team, newlyActive));
    }

    /**
     * Besides the catalog filters, the team must be unlocked and able to start the quest, and the
     * task incomplete. With sequential tasks [T0, T1, T2], T0 always passes and T1 only once T0 is
     * complete; a task not in the list gets index -1 and fails.
     */
    static boolean eligible(TeamData data, ItemTask task) {
        if (data == null
                || data.isLocked()
                || data.isCompleted(task)
                || !data.canStartTasks(task.getQuest())
                || task.consumesResources()
                || task.isOnlyFromCrafting()
                || task.isTaskScreenOnly()
                || task.getQuest().canBeRepeated()) {
            return false;
        }
        if (!task.getQuest().getRequireSequentialTasks()) {
            return true;
        }

        var order = task.getQuest().getTasksAsList();
        int index = order.indexOf(task);
        return index == 0 || index > 0 && data.isCompleted(order.get(index - 1));
    }

    private void queueWarehouse(GridWork work, UUID team, Iterable<ItemTask> tasks) {
        if (enqueueWarehouse(work, team, tasks)) {
            schedule(work);
        }
    }

    /**
     * Sets the warehouse flag on new or existing entries; returns true whenever the iterable had a
     * task, even one already pending.
     */
    private static boolean enqueueWarehouse(GridWork work, UUID team, Iterable<ItemTask> tasks) {
        boolean queued = false;
        for (var task : tasks) {
            work.pending.computeIfAbsent(new ProgressKey(team, task), ignored -> new Evidence()).warehouse = true;
            queued = true;
        }
        return queued;
    }

    /**
     * An already scheduled grid keeps its earlier due tick.
     */
    private void schedule(GridWork work) {
        if (work.due >= 0L) {
            return;
        }

        // Run no earlier than the next tick and not before the grid's next allowed scan.
        long due = Math.max(server.getTickCount() + 1L, work.next);
        // For example, at tick 200 with next 180 the grid is due at 201.
        work.due = due;
        scheduled.computeIfAbsent(due, ignored -> new LinkedHashSet<>()).add(work);
    }

    /**
     * True if any of the team's machines on this GridWork is active on its grid.
     */
    private static boolean online(GridWork work, UUID team) {
        var members = work.members.get(team);
        if (members == null) {
            return false;
        }
        for (var machine : members) {
            if (machine.activeGrid() == work.grid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles up to 64 pending entries in insertion order, removing each one. Entries whose team
     * has no data, whose task is complete or whose grid is offline are dropped, not retried. The
     * amount is the best of held peak, stored proof and inventory count, and progress is queued
     * only above the current value.
     */
    private void scan(GridWork work) {
        if (work.needsBaseline) {
            work.needsBaseline = false;
            work.members.keySet().forEach(team -> enqueueWarehouse(work, team, teams.get(team).all));
        }

        // The cached inventory is fetched lazily, at most once per scan.
        KeyCounter inventory = null;
        var iterator = work.pending.entrySet().iterator();

        for (int budget = TASKS_PER_ROUND; budget > 0 && iterator.hasNext(); budget--) {
            var entry = iterator.next();
            var key = entry.getKey();
            var evidence = entry.getValue();
            iterator.remove();

            var task = key.task;
            var data = questData(key.team);
            if (data == null || data.isCompleted(task) || !online(work, key.team)) {
                continue;
            }

            try {
                long maximum = task.getMaxProgress();
                var id = new QuestDetectorHistory.TaskKey(key.team, task.getId());
                // The observed peak is recorded first, so the stored proof read next already
                // includes it.
                var observed = evidence.proof(task, maximum);
                if (observed != null && history != null) {
                    history.record(id, observed);
                }
                var stored = history == null ? null : history.get(id);
                long amount = observed == null ? 0L : observed.amount();
                // A stored proof counts only if the task still accepts its item, capped at
                // maximum.
                if (stored != null && task.test(stored.item().getReadOnlyStack())) {
                    amount = Math.max(amount, Math.min(maximum, stored.amount()));
                }

                // Count the grid's cached inventory when the observed amount is not enough.
                if (evidence.warehouse && amount < maximum) {
                    if (inventory == null) {
                        inventory = work.grid.getStorageService().getCachedInventory();
                    }
                    long warehouse = warehouseAmount(inventory, task, maximum);
                    // A higher inventory count is kept as a proof under the task's template item.
                    if (warehouse > amount && history != null) {
                        history.record(id, new QuestDetectorHistory.Proof(AEItemKey.of(task.getItemStack()), warehouse));
                    }
                    amount = Math.max(amount, warehouse);
                }

                // Keyed by grid as well, so the same task can wait once per grid; the same grid
                // keeps the larger amount.
                if (eligible(data, task) && amount > data.getProgress(task)) {
                    progress.merge(new ProgressKeyAndGrid(work, key), amount, Math::max);
                }
            } catch (RuntimeException exception) {
                // The failing entry was already removed, so it is not retried until new evidence
                // arrives.
                ZendeTor.LOGGER.warn("Could not evaluate FTB task {} for AE quest detection", task.getId(), exception);
            }
        }
    }

    // Sums the stored variants of the task's item that the task accepts, capped at maximum.
    static long warehouseAmount(KeyCounter inventory, ItemTask task, long maximum) {
        // IGNORE_ALL returns every stored variant of the item whatever its components; task.test
        // then filters them.
        var template = AEItemKey.of(task.getItemStack());
        if (template == null) {
            return 0L;
        }

        long total = 0L;
        for (var variant : inventory.findFuzzy(template, FuzzyMode.IGNORE_ALL)) {
            // Only count variants the task itself accepts.
            if (variant.getLongValue() <= 0L || !(variant.getKey() instanceof AEItemKey item) || !task.test(item.getReadOnlyStack())) {
                continue;
            }

            long amount = variant.getLongValue();
            // Compares with the remaining room rather than adding, so the sum cannot overflow. For
            // example, max 64, total 50 and a variant of 20 give 20 >= 14, so 64 is returned.
            if (amount >= maximum - total) {
                return maximum;
            }
            total += amount;
        }
        return total;
    }

    /**
     * Writes up to 16 queued values, oldest first. Being online and eligible is checked again
     * because either can change between scan and commit. Values are capped at max progress, and a
     * stored proof is forgotten once its task completes.
     */
    private void commit() {
        for (int i = 0; i < PROGRESS_PER_TICK && !progress.isEmpty() && !rebuild; i++) {
            var iterator = progress.entrySet().iterator();
            var entry = iterator.next();
            var destination = entry.getKey();
            long amount = entry.getValue();
            iterator.remove();

            var key = destination.key;
            var data = questData(key.team);
            if (!online(destination.work, key.team) || !eligible(data, key.task)) {
                continue;
            }
            if (amount > data.getProgress(key.task)) {
                data.setProgress(key.task, Math.min(amount, key.task.getMaxProgress()));
            }
            if (history != null && data.isCompleted(key.task)) {
                history.forget(new QuestDetectorHistory.TaskKey(key.team, key.task.getId()));
            }
        }
    }

    // Item amounts observed for one pending task since its last scan.
    static final class Evidence {
        /**
         * Once 128 distinct items are held, new items are ignored, but items already tracked still
         * update.
         */
        private static final int HELD_ITEMS_SAMPLE_SIZE = 128;

        boolean warehouse;
        private Map<AEItemKey, Long> peaks;

        // Keeps the highest held amount per item, tracking a bounded number of distinct items.
        void hold(AEItemKey key, long amount) {
            if (peaks == null) {
                peaks = new HashMap<>();
            }
            if (peaks.size() < HELD_ITEMS_SAMPLE_SIZE || peaks.containsKey(key)) {
                peaks.merge(key, amount, Math::max);
            }
        }

        /**
         * Amount of the best proof, or 0 when there is none.
         */
        long cpuAmount(ItemTask task, long maximum) {
            var proof = proof(task, maximum);
            return proof == null ? 0L : proof.amount();
        }

        /**
         * Returns the accepted item with the highest peak, capped at maximum, and stops at the
         * first one reaching it. Null if nothing was held, maximum is not positive, or no held
         * item is accepted.
         */
        QuestDetectorHistory.Proof proof(ItemTask task, long maximum) {
            if (peaks == null || maximum <= 0L) {
                return null;
            }
            QuestDetectorHistory.Proof best = null;
            for (var entry : peaks.entrySet()) {
                // Items not above the current best are skipped without testing. For example, peaks
                // 5, 12 and 8 give 12 if that item is accepted.
                if (best != null && entry.getValue() <= best.amount() || !task.test(entry.getKey().getReadOnlyStack())) {
                    continue;
                }
                best = new QuestDetectorHistory.Proof(entry.getKey(), Math.min(maximum, entry.getValue()));
                if (best.amount() >= maximum) {
                    return best;
                }
            }
            return best;
        }
    }

    /**
     * One claim job per team and quest id.
     */
    private record ClaimKey(UUID team, long quest) {}

    /**
     * The recipients deque is drained in place by claimRewards.
     */
    private record ClaimJob(
            Quest quest,
            QuestDetectorBlockEntity machine,
            ArrayDeque<UUID> recipients,
            int initialSize
    ) {}

    /**
     * Equality uses team and task object, so a catalog rebuild yields different keys for the same
     * task.
     */
    private record ProgressKey(UUID team, ItemTask task) {}

    /**
     * GridWork keeps identity equality, so one task waiting on two grids gives two entries.
     */
    private record ProgressKeyAndGrid(GridWork work, ProgressKey key) {}

    private record Binding(GridWork work, UUID team) {}

    /**
     * byItem lists every incomplete catalog task per item; all is the currently eligible subset;
     * grids holds the GridWorks this team is bound to.
     */
    private static final class TeamView {
        Map<Item, List<ItemTask>> byItem = Map.of();
        Set<ItemTask> all = Set.of();
        final Set<GridWork> grids = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * due is -1 when not in scheduled; next is the earliest tick the next scan may run;
     * needsBaseline asks the next scan to re-count every active task.
     */
    private static final class GridWork {
        final IGrid grid;
        final MEStorage storage;
        final Map<UUID, Set<QuestDetectorBlockEntity>> members = new HashMap<>();
        final LinkedHashMap<ProgressKey, Evidence> pending = new LinkedHashMap<>();
        long due = -1L;
        long next;
        boolean needsBaseline;

        GridWork(IGrid grid, MEStorage storage) {
            this.grid = grid;
            this.storage = storage;
        }
    }
}
