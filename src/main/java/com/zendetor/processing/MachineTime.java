package com.zendetor.processing;

import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/// Machine acceleration: extra ticks requested for a machine during one server tick raise its
/// rate in the next, within a shared per-server budget.
public final class MachineTime {
    /// A machine that can be accelerated; it keeps its acceleration state and may forward
    /// requests to another machine.
    public interface Target {
        /**
         * Requests and carried work are stored in the returned object, so it must persist across
         * ticks.
         */
        State machineTime();

        /// Whether this machine takes acceleration at all.
        default boolean acceptsMachineTime() {
            return true;
        }

        /// The machine that receives acceleration requested at this one.
        default BlockEntity machineTimeRecipient(BlockEntity self) {
            return self;
        }
    }

    /**
     * Requests are kept in two slots, current and previous tick, so a machine that ticks after
     * others requested in this tick still sees last tick's total.
     */
    public static final class State {
        private int requestTick;
        private int requested;
        private int previousTick;
        private int previousRequested;
        private int lastRun;
        private boolean ran;
        private Object recipe;
        private Object progressRecipe;
        private int base;
        private int duration;
        private int remainder;
        private int remainderTick;
        private int progressDuration;
        private int progressRemainder;
        private int progressTick;

        /**
         * A request from a new tick first moves the old total to the previous slot. The total is
         * capped at MAX_RATE - 1, so 1000 plus 50 yields 1023 and the rate never exceeds MAX_RATE.
         */
        void record(int tick, int extra) {
            if (requested != 0 && requestTick != tick) {
                previousTick = requestTick;
                previousRequested = requested;
                requested = 0;
            }
            requestTick = tick;
            requested += Math.min(MAX_RATE - 1 - requested, extra);
        }

        /**
         * Only requests from exactly the previous tick count; older ones give 0.
         */
        int extraBefore(int tick) {
            if (requested != 0 && requestTick == tick - 1) return requested;
            if (previousTick == tick - 1) return previousRequested;
            return 0;
        }

        /// Drops carried parallel work.
        private void clearRemainder() {
            recipe = null;
            remainder = 0;
        }
    }

    public static final int MAX_RATE = 1024;

    private static final int MAX_PARALLEL = 256;

    /// Extra ticks that all machines of one server may gain per server tick.
    private static final int SERVER_EXTRA_PER_TICK = 32768;

    /**
     * Resets on first use in a new server tick, so machines that tick earlier draw from it first.
     */
    private static final class Budget {
        int tick;
        int remaining = SERVER_EXTRA_PER_TICK;
    }

    /**
     * Scratch for one scheduled call; nothing in it reaches State unless completed() copies it.
     */
    private static final class Frame {
        final BlockEntity entity;
        final State state;
        final int tick;
        final int rate;
        boolean entered;
        boolean keptRemainder;
        boolean keptProgress;
        Object recipe;
        Object progressRecipe;
        int planned;
        int remainder;
        int base;
        int duration;
        int progressDuration;
        int progressRemainder;

        Frame(BlockEntity entity, State state, int tick, int rate) {
            this.entity = entity;
            this.state = state;
            this.tick = tick;
            this.rate = rate;
        }
    }

    /**
     * scheduled saves and restores the outer frame, so a nested machine tick keeps its own rate.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();
    private static final WeakHashMap<MinecraftServer, Budget> BUDGETS = new WeakHashMap<>();

    private MachineTime() {}

    public static boolean rejectsAcceleration(BlockEntity entity) {
        return entity instanceof Target target && !target.acceptsMachineTime();
    }

    /// Runs a machine's tick at most once per server tick; a repeated call in the same tick returns
    /// duplicate instead. The tick runs at the rate requested during the previous server tick.
    public static <T> T scheduled(BlockEntity entity, T duplicate, Supplier<T> tick) {
        // Non-targets and non-server levels tick directly, with no dedupe and no frame of their
        // own.
        if (!(entity instanceof Target target) || !(entity.getLevel() instanceof ServerLevel world)) return tick.get();
        var previous = CURRENT.get();
        var state = target.machineTime();
        var server = world.getServer();
        var now = server.getTickCount();
        // ran guards the first tick, where lastRun's default of 0 could equal the tick count.
        if (state.ran && state.lastRun == now) return duplicate;
        state.ran = true;
        state.lastRun = now;
        // A machine that refuses acceleration still runs at rate 1. admit is skipped when nothing
        // was requested, so the budget stays untouched.
        var extra = target.acceptsMachineTime() ? state.extraBefore(now) : 0;
        var frame = new Frame(entity, state, now,
                1 + (extra == 0 ? 0 : admit(server, now, extra)));
        CURRENT.set(frame);
        try {
            return tick.get();
        } finally {
            // Carried work survives only if this tick completed and kept it.
            if (!frame.keptRemainder) state.clearRemainder();
            if (!frame.keptProgress) state.progressRecipe = null;
            // Restoring rather than clearing keeps the outer frame of a nested tick active.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    /// The progress-owning phase is entered at most once per scheduled tick; a call from outside the
    /// entity's own tick counts as a request for one extra tick.
    public static boolean enter(BlockEntity entity) {
        // Only the first call from inside the entity's own frame returns true, and only that lets
        // rate() return the admitted rate. A repeat call from the same frame returns false without
        // requesting.
        var frame = CURRENT.get();
        if (frame != null && frame.entity == entity && !frame.entered) {
            frame.entered = true;
            return true;
        }
        if (frame == null || frame.entity != entity) request(entity, 1);
        return false;
    }

    /// Records extra ticks for the entity's recipient; returns whether the entity is a target on a
    /// server level.
    public static boolean request(BlockEntity entity, int extra) {
        // Returns false only for a non-target or a non-server level; every later rejection still
        // returns true.
        if (!(entity instanceof Target target) || !(entity.getLevel() instanceof ServerLevel world)) return false;
        // Non-positive counts, refusing or removed machines, and calls off the server thread are
        // ignored.
        if (extra <= 0 || !target.acceptsMachineTime() || entity.isRemoved()
                || !world.getServer().isSameThread())
            return true;
        // The recipient must be a live target in the same level, or the request is dropped.
        var recipient = target.machineTimeRecipient(entity);
        if (!(recipient instanceof Target receiving) || recipient.isRemoved()
                || recipient.getLevel() != world)
            return true;
        // Recorded under the current tick, so it raises the recipient's rate in the next server
        // tick.
        receiving.machineTime().record(world.getServer().getTickCount(), extra);
        return true;
    }

    public static int advance(int progress, int duration) {
        // The long sum avoids int overflow. Example: progress 90, rate 20, duration 100 gives 100.
        return (int) Math.min(duration, (long) progress + rate());
    }

    /// Advances progress by the current rate; overshoot past the duration is carried into the next
    /// tick's fresh start of the same recipe with the same duration.
    public static int advance(Object recipe, int progress, int duration) {
        var frame = CURRENT.get();
        var rate = rate();
        // The carry applies only when 1 < rate < duration; a rate above the duration is handled by
        // parallel instead.
        if (frame == null || recipe == null || progress >= duration || rate <= 1 || rate >= duration) {
            return advance(progress, duration);
        }
        var state = frame.state;
        var next = (long) progress + rate;
        // Example: duration 100, rate 30, progress 80 returns 100 and carries 10. The next tick,
        // starting at 0 with the same recipe and duration, returns 40.
        if (progress == 0 && state.progressTick == frame.tick - 1
                && state.progressDuration == duration
                && Objects.equals(state.progressRecipe, recipe))
            next += state.progressRemainder;
        // Held in the frame; completed() decides whether it survives.
        frame.progressRecipe = recipe;
        frame.progressDuration = duration;
        frame.progressRemainder = (int) Math.max(0, next - duration);
        return (int) Math.min(duration, next);
    }

    public static int rate() {
        var frame = CURRENT.get();
        // Stays 1 outside any frame and until enter() has succeeded in the current one.
        return frame != null && frame.entered ? frame.rate : 1;
    }

    /// The rate requested for the entity in the previous server tick, before any budget limit.
    public static int requestedRate(BlockEntity entity) {
        // Returns 1 for anything that cannot be accelerated.
        if (!(entity instanceof Target target) || !(entity.getLevel() instanceof ServerLevel world)
                || entity.isRemoved() || world.getServer() == null || !target.acceptsMachineTime())
            return 1;
        return 1 + target.machineTime().extraBefore(world.getServer().getTickCount());
    }

    public static int parallel(Object recipe, int base, int duration) {
        return parallel(recipe, base, duration, MAX_PARALLEL);
    }

    /// When the rate exceeds the duration, returns how many copies to run this tick, at least base and
    /// otherwise capped at maximum and MAX_PARALLEL. The fractional rest is carried into the next tick
    /// if all planned copies complete and the recipe, base and duration stay the same.
    public static int parallel(Object recipe, int base, int duration, int maximum) {
        var frame = CURRENT.get();
        var rate = rate();
        // With a rate at or below the duration, or a non-positive base or duration, base is
        // returned unchanged and nothing is carried.
        if (frame == null || rate <= duration || base <= 0 || duration <= 0) return base;
        var state = frame.state;
        // Example: base 1, rate 250, duration 100 plans 2 and carries 50. The next tick adds 50 to
        // 250, plans 3 and carries 0.
        var total = (long) base * rate;
        if (state.remainderTick == frame.tick - 1 && state.base == base
                && state.duration == duration && Objects.equals(state.recipe, recipe))
            total += state.remainder;
        // The limit never falls below base, even when maximum is smaller. Because rate exceeds
        // duration, total / duration is at least base.
        var limit = Math.max(base, Math.min(maximum, MAX_PARALLEL));
        frame.planned = (int) Math.min(limit, total / duration);
        // Work beyond the cap is dropped rather than carried.
        frame.remainder = total / duration <= limit ? (int) (total % duration) : 0;
        frame.recipe = recipe;
        frame.base = base;
        frame.duration = duration;
        return frame.planned;
    }

    private static int admit(MinecraftServer server, int tick, int extra) {
        // The map is not thread-safe, so it is only touched under this lock.
        synchronized (BUDGETS) {
            var budget = BUDGETS.computeIfAbsent(server, ignored -> new Budget());
            if (budget.tick != tick) {
                budget.tick = tick;
                budget.remaining = SERVER_EXTRA_PER_TICK;
            }
            // Once the budget is spent, this returns 0 and later machines run at rate 1.
            var accepted = Math.min(extra, budget.remaining);
            budget.remaining -= accepted;
            return accepted;
        }
    }

    /**
     * Call after the tick's work with the number of copies actually finished; without this call no
     * carried work survives the frame.
     */
    public static void completed(int copies) {
        var frame = CURRENT.get();
        if (frame == null) return;
        var state = frame.state;
        // Progress overshoot is kept whatever the copy count.
        if (frame.progressRecipe != null && frame.progressRemainder > 0) {
            frame.keptProgress = true;
            state.progressRecipe = frame.progressRecipe;
            state.progressDuration = frame.progressDuration;
            state.progressRemainder = frame.progressRemainder;
            state.progressTick = frame.tick;
        }
        // The parallel remainder survives only if parallel() planned copies this frame and all of
        // them completed.
        if (frame.planned == 0 || copies != frame.planned) return;
        // A zero remainder leaves keptRemainder false, so the finally block in scheduled clears
        // the copied state.
        frame.keptRemainder = frame.remainder > 0;
        state.recipe = frame.recipe;
        state.base = frame.base;
        state.duration = frame.duration;
        state.remainder = frame.remainder;
        state.remainderTick = frame.tick;
    }
}
