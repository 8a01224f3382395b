/*
 * Tracks which generator slots of a hub block entity are fed with fuel from an AE2 network, and
 * turns their per-tick output into FE over timed cycles. toggle sets a generator's enabled bit and
 * calls prepare, which checks stock and may start a crafting order for the missing fuel. tick then
 * settles that order, returns refunded fuel, pays off owed FE and runs the Dyson ejector. When no
 * cycle is running, tick builds the round, charging fuel once for the whole cycle, and sums output
 * on every tick until the cycle ends and the total is scaled. The enabled, pendingRed, checkAt and
 * status values are all indexed by generator ordinal, and only one fuel order can be in flight at
 * a time, shared through fuelAttempt and ordering.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.FactoryUpgradeOrders;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Fuel orders and cycle accounting for Energy Hub generators.
 *
 * Each cycle collects the per-tick output of every contributing generator and,
 * when it ends, stores the scaled total in the shared wallet; whatever does not
 * fit is exported to the network when possible and otherwise kept as owed FE.
 */
public final class EnergyHubGeneration {

    /** Base factor used when scaling a cycle's accumulated output. */
    public static final int BASE_TICKS = 16 * 10;
    /**
     * Prefix of every translation key this class emits; suffixes such as needs_machine or
     * fuel_short are appended.
     */
    private static final String LANG = "gui.ae2mm.energy_hub.gen.";

    /**
     * Marked with setChanged whenever persisted state changes; prepare also reads the game time
     * from its level.
     */
    private final BlockEntity owner;
    /** Generators contributing to the running cycle. */
    private final List<Driver> round = new ArrayList<>();
    /**
     * Fuel drawn from the network that is owed back to it, persisted with the Hub.
     */
    private final Map<AEKey, Long> refunds = new LinkedHashMap<>();
    /** Game time before which a generator's fuel is not checked or ordered again. */
    private final long[] checkAt = new long[EnergyHubGenerators.ALL.size()];
    /**
     * Toolbar status icon per generator: 0 = inactive, 1 = fully fueled,
     * 3 = orders in progress, 2 = problem (red).
     */
    private final int[] status = new int[checkAt.length];
    /**
     * Per-generator problem lines, stored as immutable copies by remember; a missing entry means
     * there is nothing to report.
     */
    private final Map<EnergyHubGenerators, List<Component>> notices = new EnumMap<>(EnergyHubGenerators.class);
    /**
     * The single in-flight fuel order and the generator it belongs to; prepare sets both together,
     * and tick or clearFeeding clears both together.
     */
    private FactoryUpgradeOrders.Attempt fuelAttempt;
    private EnergyHubGenerators ordering;
    /** Fuel-enabled generators -- the persisted on/off state, one bit each. */
    private int enabled;
    /** Generators whose last order could not be ingredient-covered -- the red-icon state. */
    private int pendingRed;
    /** Running subsystem cycle: total ticks, completed ticks. */
    private int length, elapsed;
    /**
     * Demand captured when a cycle starts and used as the step in scale; load forces it to at
     * least 10.
     */
    private int multiplier;
    /** Zero on every tick except the one a cycle ends on. */
    private int completedCycle;
    /**
     * Unscaled sum of each tick's base output in the running cycle, kept with the saturating add.
     */
    private long accumulated;
    /** Whole FE waiting until the shared wallet has room again (persisted). */
    private long owed;
    /** Scaled FE generated on the latest tick, for the control panel readout. */
    private long current;
    /** Helium handed to the network when the running cycle ends (persisted). */
    private long roundHelium;

    /**
     * The owner is used only for setChanged and for the level game time in prepare.
     */
    public EnergyHubGeneration(BlockEntity owner) {
        this.owner = owner;
    }

    /** Per-tick output a generator contributes to the running cycle, split into fuelled and passive parts. */
    private record Driver(EnergyHubGenerators family, EnergyHubGenerators.Mode mode,
            long active, long passive) {
    }

    /** Block that heats Thermo generators to full output. */
    private static final ResourceLocation BLAZING_HEAT =
            ResourceLocation.parse("powah:blazing_crystal_block");

    /**
     * Heat is the strongest neighbouring source (0, 800, 1000 or 2800), and height is the Y of the
     * sky sample point.
     */
    private record Environment(boolean sun, boolean wind, int heat, int height) {
    }

    /**
     * Required holds per-key totals, and missing holds the shortfall against a simulated
     * extraction; when unsupported is true the maps may be only partly filled.
     */
    private record Stock(Map<AEKey, Long> required, Map<AEKey, Long> missing, boolean unsupported) {
    }

    /**
     * Scaled output of the latest tick; tick resets it to zero whenever no cycle is running.
     */
    public long current() {
        return current;
    }

    /** Length of the cycle that ended on the most recent tick, zero otherwise. */
    public int completedCycle() {
        return completedCycle;
    }

    /** Length of the running subsystem cycle, for a control-panel progress arc. */
    public int runningCycle() {
        // Zero between cycles.
        return length;
    }

    /**
     * Toolbar icon state for a generator: 0 = inactive, 1 = fully fueled (green),
     * 2 = a problem (red), 3 = orders in progress.
     */
    public int status(EnergyHubGenerators family) {
        // Status values are indexed by ordinal, and only prepare, remember, clearFeeding and the
        // cycle start write them.
        return status[family.ordinal()];
    }

    public boolean feeding(EnergyHubGenerators family) {
        // The enabled field is a bitmask keyed by ordinal, so a generator's bit is 1 shifted by
        // its ordinal.
        return (enabled & (1 << family.ordinal())) != 0;
    }

    /** Every current reason the generator cannot run, for its toolbar button; empty when fine. */
    public List<Component> notices(EnergyHubGenerators family) {
        // Returns an immutable empty list when the generator has no entry.
        return notices.getOrDefault(family, List.of());
    }

    /** Clears a generator's fuel feeding, order blocks, and failure notices. */
    public void clearFeeding(int index) {
        // Index is the generator ordinal. The checkAt cooldown is kept, so a re-enabled generator
        // still waits until it expires.
        int bit = 1 << index;
        enabled &= ~bit;
        pendingRed &= ~bit;
        status[index] = 0;
        notices.remove(EnergyHubGenerators.ALL.get(index));
        // If this generator owns the in-flight order, the attempt is forgotten, so tick no longer
        // reports its outcome.
        if (ordering == EnergyHubGenerators.ALL.get(index)) {
            fuelAttempt = null;
            ordering = null;
        }
        owner.setChanged();
    }

    /**
     * Returns the owed FE plus the value of the running cycle, then clears both
     * and ends the cycle.
     */
    public long takeUnstoredCredit() {
        // The length guard avoids dividing by zero between cycles. Example: owed 500, accumulated
        // 1000, multiplier 10, length 1600 gives 500 + 1000*160*10/16000 = 600.
        long credit = add(owed, length == 0 ? 0
                : scale(accumulated, BASE_TICKS, multiplier, length * 10L));
        owed = 0;
        accumulated = 0;
        elapsed = 0;
        length = 0;
        roundHelium = 0;
        round.clear();
        return credit;
    }

    /** Per-fuel totals at `count` copies, and their missing portions against the network. */
    private static Stock stock(EnergyHubGenerators.Model model, int count,
            IGrid grid, IActionSource source) {
        // Fuels that share a key are merged, so amounts of 5 and 3 for one key require 8. A fuel
        // without a key aborts at once as unsupported.
        var required = new LinkedHashMap<AEKey, Long>();
        var missing = new LinkedHashMap<AEKey, Long>();
        for (var fuel : model.fuels()) {
            AEKey key = fuel.key();
            if (key == null) {
                return new Stock(required, missing, true);
            }
            long need = fuel.amountFor(count);
            required.merge(key, need, Long::sum);
        }
        for (var entry : required.entrySet()) {
            long rate = entry.getValue();
            // The extraction is only simulated, so nothing moves. Without a grid every fuel counts
            // as fully missing, and the clamp keeps the result within 0..rate.
            long own = grid == null ? 0 : Math.clamp(grid.getStorageService().getInventory().extract(
                    entry.getKey(), rate, Actionable.SIMULATE, source), 0, rate);
            if (own < rate) {
                missing.put(entry.getKey(), rate - own);
            }
        }
        return new Stock(required, missing, false);
    }

    /**
     * Flips a generator's fuel feeding as one click from the picker, ordering its
     * missing ingredients right away.
     */
    public List<Component> toggle(EnergyHubGenerators family, Container inventory, IGrid grid,
            FactoryUpgradeOrders orders) {
        // Calling without network data skips the Dyson full check.
        return toggle(family, inventory, grid, orders, null);
    }

    public List<Component> toggle(EnergyHubGenerators family, Container inventory, IGrid grid,
            FactoryUpgradeOrders orders, EnergyHubData networkData) {
        // Defaults to not stacked and zero assemblies.
        return toggle(family, inventory, grid, orders, networkData, false, 0);
    }

    public List<Component> toggle(EnergyHubGenerators family, Container inventory, IGrid grid,
            FactoryUpgradeOrders orders, EnergyHubData networkData, boolean stacked, int assemblies) {
        int i = family.ordinal();
        int bit = 1 << i;
        // A second click on an enabled generator only switches it off and returns no messages.
        if ((enabled & bit) != 0) {
            clearFeeding(i);
            return List.of();
        }
        var stack = inventory.getItem(i);
        var model = family.installedModel(stack, assemblies);
        // Only an installed model that burns fuel can be enabled.
        if (model == null || !model.usesFuel()) {
            return List.of(Component.translatable(LANG + "needs_machine"));
        }
        if (family == EnergyHubGenerators.DYSON_EJECTOR) {
            if (!EnergyHubGenerators.completeDyson(inventory)) {
                return List.of(Component.translatable(LANG + "dyson_requires"));
            }
            if (networkData != null && networkData.dyson().full(EnergyHubDyson.limits())) {
                return List.of(Component.translatable(LANG + "dyson_full"));
            }
        }
        // The bit is set before the grid check, so the generator stays enabled but shows red when
        // no ME network is attached.
        enabled |= bit;
        pendingRed &= ~bit;
        owner.setChanged();
        if (grid == null) {
            return remember(family, 2, List.of(Component.translatable(LANG + "requires_me"))).messages();
        }
        // With charge false, prepare only checks stock and orders what is missing; fuel is drawn
        // later, when a cycle starts.
        return prepare(family, model, family.fuelCopies(stack.getCount(),
                family.limit(stacked)), grid, orders, false).messages();
    }

    /**
     * Returns this tick's Dyson output, which is non-zero only when solar is true. Feeding is
     * switched off whenever the structure is incomplete or already full.
     */
    private long tickDyson(Container inventory, IGrid grid, FactoryUpgradeOrders orders,
            EnergyHubData networkData, boolean solar, int speed, long gameTime) {
        EnergyHubGenerators family = EnergyHubGenerators.DYSON_EJECTOR;
        int index = family.ordinal();
        if (!EnergyHubGenerators.completeDyson(inventory)) {
            if (feeding(family)) {
                clearFeeding(index);
            }
            return 0;
        }
        var dyson = networkData.dyson();
        var limits = EnergyHubDyson.limits();
        long output = solar ? dyson.output(limits) : 0;
        if (dyson.full(limits)) {
            if (feeding(family)) {
                clearFeeding(index);
            }
            return output;
        }
        if (!solar) {
            return output;
        }
        // A launch in progress keeps advancing. A new launch needs feeding, an expired cooldown
        // and no pending refunds, so no fresh fuel is drawn while earlier draws still wait to be
        // returned.
        if (dyson.launching()) {
            dyson.advance(limits);
            networkData.setDirty();
        } else if (feeding(family) && gameTime >= checkAt[index] && refunds.isEmpty()) {
            var model = family.match(inventory.getItem(index));
            if (grid == null) {
                remember(family, 2, List.of(Component.translatable(LANG + "requires_me")));
            } else {
                // Example: 5 batches still needed but only 3 affordable starts a 3-batch launch.
                int affordable = affordableBatches(model, dyson.batchesToFinish(limits),
                        grid, IActionSource.ofMachine(orders));
                // Prepare gets a count of at least 1, so a shortfall is still reported and ordered
                // when nothing is affordable, and it is charged only when affordable is above 0.
                // If nothing is affordable, begin is skipped even when prepare reports paid.
                if (prepare(family, model, Math.max(1, affordable), grid, orders, affordable > 0).paid() && affordable > 0) {
                    dyson.begin(duration(speed), affordable);
                    dyson.advance(limits);
                    networkData.setDirty();
                } else {
                    // Retry the launch check after 20 ticks.
                    checkAt[index] = gameTime + 20;
                }
            }
        }
        // The advance above may have just filled the structure.
        if (dyson.full(limits) && feeding(family)) {
            clearFeeding(index);
        }
        return output;
    }

    /** Largest batch count that every fuel can cover simultaneously. */
    static int affordableBatches(EnergyHubGenerators.Model model, int requested, IGrid grid,
            IActionSource source) {
        // The result only shrinks while walking the fuels, so fuels checked earlier still cover
        // it. Example: requested 5; fuel A (amount 10, 32 stored) gives 32/10 = 3; fuel B (amount
        // 4, 20 stored) needs 12 and gets 12, so the result stays 3.
        long result = requested;
        var storage = grid.getStorageService().getInventory();
        for (var fuel : model.fuels()) {
            var key = fuel.key();
            // A fuel without a key makes the model unaffordable.
            if (key == null) {
                return 0;
            }
            long need = result * fuel.amount;
            result = Math.clamp(storage.extract(key, need, Actionable.SIMULATE, source), 0, need)
                    / fuel.amount;
            if (result == 0) {
                break;
            }
        }
        // The cast cannot overflow, because the result never exceeds requested.
        return (int) result;
    }

    /**
     * Paid is true only when nothing is missing and, if charging, every required amount was drawn.
     */
    private record Prep(boolean paid, List<Component> messages) {
    }

    /**
     * Sets the icon and replaces the notices, which are cleared when lines is empty; it always
     * reports unpaid.
     */
    private Prep remember(EnergyHubGenerators family, int state, List<Component> lines) {
        status[family.ordinal()] = state;
        if (lines.isEmpty()) {
            notices.remove(family);
        } else {
            notices.put(family, List.copyOf(lines));
        }
        return new Prep(false, lines);
    }

    /**
     * The count is the number of fuel copies. With charge true, the whole required amount is
     * extracted for real.
     */
    private Prep prepare(EnergyHubGenerators family, EnergyHubGenerators.Model model,
            int count, IGrid grid, FactoryUpgradeOrders orders, boolean charge) {
        int index = family.ordinal();
        int bit = 1 << index;
        var source = IActionSource.ofMachine(orders);
        var stock = stock(model, count, grid, source);
        // An unsupported fuel turns the generator red.
        if (stock.unsupported()) {
            pendingRed |= bit;
            return remember(family, 2, List.of(Component.translatable(LANG + "fuel_unsupported")));
        }
        if (!stock.missing().isEmpty()) {
            var messages = new ArrayList<Component>();
            ICraftingService crafting = grid.getCraftingService();
            boolean craftable = true;
            for (var entry : stock.missing().entrySet()) {
                AEKey key = entry.getKey();
                // Uncraftable fuel gets a missing-pattern line; craftable fuel gets a shortfall
                // line with its amount.
                if (!crafting.isCraftable(key)) {
                    craftable = false;
                    messages.add(Component.translatable(LANG + "fuel_pattern", key.getDisplayName()));
                } else {
                    messages.add(Component.translatable(LANG + "fuel_short",
                            key.getDisplayName(), entry.getValue()));
                }
            }
            // A generator that is already red, now with only craftable shortfalls, keeps its
            // earlier notices, such as those from a failed order, instead of the fresh lines.
            if ((pendingRed & bit) != 0 && !notices(family).isEmpty() && craftable) {
                messages.clear();
                messages.addAll(notices(family));
            }
            // An order starts only when everything is craftable, the order queue is idle, no other
            // fuel order is in flight and this generator's cooldown has passed.
            if (craftable && !orders.busy() && fuelAttempt == null
                    && owner.getLevel().getGameTime() >= checkAt[index]) {
                var attempt = new FactoryUpgradeOrders.Attempt(true);
                // The attempt is recorded only when startResources accepts it.
                if (orders.startResources(grid, stock.missing(), source, attempt)) {
                    fuelAttempt = attempt;
                    ordering = family;
                }
            }
            if (!craftable) {
                pendingRed |= bit;
            }
            // The icon is red if anything is uncraftable or the generator was already red;
            // otherwise it shows 3, orders in progress.
            return remember(family, ((pendingRed & bit) != 0) ? 2 : 3, messages);
        }
        // Everything is present: clear red, show green and drop the notices.
        pendingRed &= ~bit;
        status[index] = 1;
        notices.remove(family);
        // With charge false, this is a check only.
        if (!charge) {
            return new Prep(true, List.of());
        }
        var drawn = new LinkedHashMap<AEKey, Long>();
        MEStorage storage = grid.getStorageService().getInventory();
        // If any fuel comes up short, everything drawn so far is queued as a refund.
        for (var entry : stock.required().entrySet()) {
            long granted = Math.clamp(storage.extract(entry.getKey(), entry.getValue(),
                    Actionable.MODULATE, source), 0, entry.getValue());
            // Only positive draws are recorded, so refunds never gain zero entries.
            if (granted > 0) {
                drawn.put(entry.getKey(), granted);
            }
            if (granted != entry.getValue()) {
                drawn.forEach((k, n) -> refunds.merge(k, n, EnergyHubGeneration::add));
                owner.setChanged();
                // A short draw shows red but leaves the notices and the cooldown unchanged.
                status[index] = 2;
                return new Prep(false, List.of());
            }
        }
        return new Prep(true, List.of());
    }

    /**
     * Settles fuel orders and refunds, then starts and ends generation cycles,
     * depositing FE through the shared wallet.
     */
    public void tick(ServerLevel level, BlockPos pos, Container inv, IGrid grid,
            FactoryUpgradeOrders orders, EnergyHubData networkData, long fePerOperationPoint,
            int speed, int demand) {
        // Defaults to not stacked and zero assemblies.
        tick(level, pos, inv, grid, orders, networkData, fePerOperationPoint, speed, demand, false, 0);
    }

    /**
     * The order of steps is: settle the fuel order, return refunds, pay owed FE, run the Dyson,
     * then start, advance or finish the cycle.
     */
    public void tick(ServerLevel level, BlockPos pos, Container inv, IGrid grid,
            FactoryUpgradeOrders orders, EnergyHubData networkData, long fePerOperationPoint,
            int speed, int demand, boolean stacked, int assemblies) {
        // Reset on every tick, so it is non-zero only on the tick a cycle ends.
        completedCycle = 0;
        long gameTime = level.getGameTime();
        // Fuel order outcome: a failed order blocks only that generator from
        // being resent for a while.
        if (fuelAttempt != null && (fuelAttempt.done() || !orders.busy())) {
            // The order is settled once it is done, or once the order queue is no longer busy.
            int i = ordering.ordinal();
            // The failure is reported only if the generator is still enabled: it turns red, waits
            // 100 ticks, and shows up to 16 shortfall lines or a generic failure line.
            if ((enabled & (1 << i)) != 0 && !fuelAttempt.submitted()) {
                pendingRed |= 1 << i;
                checkAt[i] = gameTime + 100;
                var lines = fuelAttempt.missingAmounts().entrySet().stream().limit(16)
                        .<Component>map(e -> Component.translatable(LANG + "fuel_short",
                                e.getKey().getDisplayName(), e.getValue()))
                        .toList();
                remember(ordering, 2, lines.isEmpty()
                        ? List.of(Component.translatable(LANG + "fuel_failed")) : lines);
            }
            // The attempt is dropped here whether it succeeded or failed.
            fuelAttempt = null;
            ordering = null;
        }
        // Return refunded fuel; whatever does not fit is retried on the next tick.
        if (grid != null && !refunds.isEmpty()) {
            var storage = grid.getStorageService().getInventory();
            var source = IActionSource.ofMachine(orders);
            boolean moved = false;
            Iterator<Map.Entry<AEKey, Long>> drawn = refunds.entrySet().iterator();
            while (drawn.hasNext()) {
                var entry = drawn.next();
                // A partial insert keeps the remainder for the next tick.
                long granted = Math.clamp(storage.insert(entry.getKey(), entry.getValue(),
                        Actionable.MODULATE, source), 0, entry.getValue());
                if (granted == 0) {
                    continue;
                }
                moved = true;
                if (granted == entry.getValue()) {
                    drawn.remove();
                } else {
                    entry.setValue(entry.getValue() - granted);
                }
            }
            if (moved) {
                owner.setChanged();
            }
        }
        // Overflow FE can be exported only with a grid and when EnergyHubStorage reports
        // available.
        boolean exportEnergy = grid != null && EnergyHubStorage.available();
        // The result is used only in the idle check below.
        boolean overflow = networkData.recoverOverflow(fePerOperationPoint);
        // Owed FE is paid into the wallet before any new output; whatever storeGenerated does not
        // accept stays owed.
        if (owed > 0) {
            long settled = networkData.storeGenerated(owed, fePerOperationPoint);
            if (settled > 0) {
                owed -= settled;
                owner.setChanged();
            }
        }
        boolean dyson = EnergyHubGenerators.completeDyson(inv);
        // The sky check samples a point 34 blocks above the hub.
        BlockPos above = pos.above(34);
        // The sky is queried only when something could use it: a running cycle, a complete Dyson
        // or an installed generator. Sun also requires skylight, daytime and an open sky at the
        // sample point.
        boolean sun = (length > 0 || dyson || hasAnyGenerator(inv, assemblies))
                && level.dimensionType().hasSkyLight() && level.isDay()
                && level.canSeeSky(above);
        // The Dyson counts as solar only when it is complete, the sun check holds and it is not
        // raining. Its output is added to every tick's base.
        long dysonOutput = tickDyson(inv, grid, orders, networkData, dyson && sun && !level.isRaining(), speed, gameTime);
        if (length == 0) {
            current = 0;
            // With no cycle running, none starts while refunds are pending. Without export, a
            // cycle also needs recoverOverflow to report true, nothing owed and the wallet below
            // fePerOperationPoint.
            if (!refunds.isEmpty() || (!exportEnergy && (!overflow || owed > 0
                    || networkData.stored() >= fePerOperationPoint))) {
                return;
            }
            if (!hasAnyGenerator(inv, assemblies)) {
                return;
            }
        }
        int heat = 0;
        // Heat is the strongest of the six neighbours: lava gives 1000 and magma 800, while the
        // blazing block sets the 2800 ceiling outright.
        for (var face : Direction.values()) {
            BlockState near = level.getBlockState(pos.relative(face));
            var fluid = near.getFluidState();
            if (isLava(fluid)) {
                heat = Math.max(heat, 1000);
            }
            if (near.is(Blocks.MAGMA_BLOCK)) {
                heat = Math.max(heat, 800);
            }
            if (BuiltInRegistries.BLOCK.getKey(near.getBlock()).equals(BLAZING_HEAT)) {
                heat = 2800;
            }
        }
        // Wind needs a dimension without a ceiling. Height is the hub's Y plus 34.
        var environment = new Environment(sun, !level.dimensionType().hasCeiling(), heat, above.getY());

        // Cycle start: build the round, paying each fuelled generator once for the whole cycle.
        if (length == 0) {
            for (var family : EnergyHubGenerators.ALL) {
                // Dyson families are handled by tickDyson.
                if (family.dyson()) continue;
                int i = family.ordinal();
                ItemStack stack = inv.getItem(i);
                var model = family.installedModel(stack, assemblies);
                // Nothing installed: the generator has no state to show.
                if (model == null) {
                    status[i] = 0;
                    notices.remove(family);
                    continue;
                }
                // Copies are derived from the stack count, capped by the stacked limit.
                int copies = family.fuelCopies(stack.getCount(), family.limit(stacked));
                long active = 0;
                // Only fuel-enabled generators that burn fuel are charged for their active output.
                if ((enabled & (1 << i)) != 0 && model.usesFuel()) {
                    if (grid == null) {
                        remember(family, 2, List.of(Component.translatable(LANG + "requires_me")));
                    } else if (model.active() > 0 && gameTime >= checkAt[i]
                            && condition(model.mode(), environment)) {
                        boolean paid = prepare(family, model, copies, grid, orders, true).paid();
                        if (paid) {
                            active = model.active() * copies;
                        } else {
                            // An unpaid generator waits 20 ticks before it is charged again.
                            checkAt[i] = gameTime + 20;
                        }
                    }
                }
                // Active output is fixed for the cycle; passive output is adjusted to the
                // environment on every tick.
                var driver = new Driver(family, model.mode(), active, model.passive() * copies);
                // Drivers with no output at all are left out of the round.
                if (active > 0 || driver.passive > 0) {
                    round.add(driver);
                }
                if (family == EnergyHubGenerators.ARTIFICIAL_SUN && active > 0) {
                    // The helium amount for the artificial sun is fixed when the cycle starts.
                    roundHelium = EnergyHubGenerators.Fuel.HYDROGEN.amountFor(copies);
                }
            }
            // The start is abandoned when neither the Dyson nor any driver produces anything on
            // this tick.
            if (dysonOutput == 0 && round.stream().noneMatch(d -> d.active > 0
                    || passive(d, environment) > 0)) {
                round.clear();
                return;
            }
            // Both the length and the multiplier stay fixed until the cycle ends.
            length = duration(speed);
            multiplier = demand;
        }
        // The base adds the Dyson output and each driver's output. Conditions are checked again
        // every tick, so a paid active driver gives nothing on ticks when its condition fails.
        long base = dysonOutput;
        for (var driver : round) {
            long output = condition(driver.mode, environment) ? driver.active : 0;
            // Thermo output scales against the 2800-heat ceiling.
            if (driver.mode == EnergyHubGenerators.Mode.THERMO) {
                // Example: active 100 at lava heat 1000 gives 100*1000/2800 = 35.
                output = output * environment.heat / 2800;
            }
            long passive = passive(driver, environment);
            base = add(base, add(output, passive));
        }
        accumulated = add(accumulated, base);
        // Example: at speed 10 the length is 160, so a base of 200 with demand 10 gives
        // 200*1600/1600 = 200. At speed 20 the length is 80 and the per-tick value is 400, but the
        // cycle total stays 32000 either way.
        current = scale(base, BASE_TICKS, multiplier, length * 10L);
        // Mid-cycle: keep the sum and persist progress.
        if (++elapsed < length) {
            owner.setChanged();
            return;
        }
        completedCycle = length;
        long generated = scale(accumulated, BASE_TICKS, multiplier, length * 10L);
        // storeGenerated returns how much the wallet took; the rest is overflow.
        long overflowAmount = generated - networkData.storeGenerated(generated, fePerOperationPoint);
        if (overflowAmount > 0) {
            // Overflow is exported when possible and owed otherwise.
            if (exportEnergy) {
                EnergyHubStorage.insertIntoNetwork(grid.getStorageService().getInventory(),
                        overflowAmount, IActionSource.ofMachine(orders));
            } else {
                owed = add(owed, overflowAmount);
            }
        }
        // Reset the cycle so the next tick builds a new round.
        elapsed = 0;
        length = 0;
        accumulated = 0;
        round.clear();
        // Helium reaches the network only with a grid and a resolvable helium key; roundHelium is
        // cleared either way.
        if (roundHelium > 0 && grid != null) {
            var helium = EnergyHubGenerators.heliumKey();
            if (helium != null) {
                grid.getStorageService().getInventory().insert(helium, roundHelium,
                        Actionable.MODULATE, IActionSource.ofMachine(orders));
            }
        }
        roundHelium = 0;
        owner.setChanged();
    }

    /** Ticks one accounting cycle lasts after speed-tuning. */
    public static int duration(int speed) {
        // Example: speed 10 gives ceil(1600/10) = 160 ticks, and speed 3000 gives 1. A speed of
        // zero or below counts as 1, giving 1600 ticks.
        return Math.max(1, Math.ceilDiv(BASE_TICKS * 10, Math.max(1, speed)));
    }

    /**
     * Dyson families count too, so a lone Dyson part keeps the sky check alive.
     */
    private static boolean hasAnyGenerator(Container inv, int assemblies) {
        for (var family : EnergyHubGenerators.ALL) {
            if (family.installedModel(inv.getItem(family.ordinal()), assemblies) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLava(FluidState fluid) {
        // Counts still lava, flowing lava and any fluid tagged as lava.
        return fluid.getType() == Fluids.LAVA || fluid.getType() == Fluids.FLOWING_LAVA
                || fluid.is(FluidTags.LAVA);
    }

    /**
     * Whether a generator's environment condition holds this tick.
     */
    private static boolean condition(EnergyHubGenerators.Mode mode, Environment environment) {
        // ALWAYS and HEAT always hold; THERMO needs any heat at all.
        return switch (mode) {
            case ALWAYS, HEAT -> true;
            case SUN -> environment.sun;
            case WIND -> environment.wind;
            case THERMO -> environment.heat > 0;
        };
    }

    /**
     * Passive output while the generator's condition holds; wind output grows
     * with altitude.
     */
    private static long passive(Driver driver, Environment environment) {
        if (!condition(driver.mode, environment)) {
            return 0;
        }
        // Example: height 100 gives a fraction of 76/231 ≈ 0.329. A normal wind unit with passive
        // 1000 then yields (0.125 + 0.875*0.329)*1000 → 412, and a large turbine yields 731. At
        // height 24 or below only the floor applies.
        if (driver.mode == EnergyHubGenerators.Mode.WIND) {
            // At ground level large turbines keep 60%, other wind units 12.5%;
            // the full rate is reached at height 255.
            double fraction = Math.clamp((environment.height - 24.0) / 231.0, 0, 1);
            double floor = driver.family == EnergyHubGenerators.LARGE_WIND ? 0.6 : 0.125;
            return (long) (driver.passive * (floor + (1 - floor) * fraction));
        }
        return driver.passive;
    }

    private static long add(long left, long right) {
        // Saturating sum for the non-negative amounts used here; for example, Long.MAX_VALUE - 5
        // plus 10 returns Long.MAX_VALUE.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    /**
     * `amount * numerator * step / denominator` without wrapping the
     * intermediate product; falls back to a BigInteger division when the
     * product would overflow, saturating at `Long.MAX_VALUE`.
     */
    public static long scale(long amount, int numerator, int step, long denominator) {
        // A zero amount returns before any division, so a zero denominator only throws for a
        // non-zero amount.
        if (amount == 0) {
            return 0;
        }
        long factor = (long) numerator * step;
        // Example: scale(200, 160, 10, 1600) has factor 1600, which fits, so the result is
        // 200*1600/1600 = 200.
        if (factor != 0 && amount <= Long.MAX_VALUE / factor) {
            return amount * factor / denominator;
        }
        return BigInteger.valueOf(amount).multiply(BigInteger.valueOf(factor))
                .divide(BigInteger.valueOf(denominator))
                .min(BigInteger.valueOf(Long.MAX_VALUE)).longValueExact();
    }

    /**
     * Cooldowns, icons, notices, red flags and the in-flight order are not written, so after
     * loading they start empty or zero.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("Enabled", enabled);
        tag.putInt("Length", length);
        tag.putInt("Elapsed", elapsed);
        tag.putInt("Multiplier", multiplier);
        tag.putLong("Accumulated", accumulated);
        tag.putLong("Owed", owed);
        tag.putLong("RoundHelium", roundHelium);
        // Refunds are written only when non-empty.
        if (!refunds.isEmpty()) {
            tag.put("Refunds", FactoryAmounts.save(refunds, registries));
        }
        // Drivers are stored by enum name, so a cycle saved mid-way resumes with the same round.
        ListTag drivers = new ListTag();
        for (var driver : round) {
            var entry = new CompoundTag();
            entry.putString("Family", driver.family.name());
            entry.putString("Mode", driver.mode.name());
            entry.putLong("Active", driver.active);
            entry.putLong("Passive", driver.passive);
            drivers.add(entry);
        }
        tag.put("Drivers", drivers);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Masked to the known generators, and the SOLAR_HEAT bit is always dropped.
        enabled = tag.getInt("Enabled") & ((1 << EnergyHubGenerators.ALL.size()) - 1)
                & ~(1 << EnergyHubGenerators.SOLAR_HEAT.ordinal());
        // Length is clamped to 0..BASE_TICKS * 10 and elapsed to 0..length. The multiplier is at least
        // 10, and negative amounts become zero.
        length = Math.clamp(tag.getInt("Length"), 0, BASE_TICKS * 10);
        elapsed = Math.clamp(tag.getInt("Elapsed"), 0, length);
        multiplier = Math.max(10, tag.getInt("Multiplier"));
        accumulated = Math.max(0, tag.getLong("Accumulated"));
        owed = Math.max(0, tag.getLong("Owed"));
        round.clear();
        // Entries with unknown family or mode names are skipped through the caught exception, and
        // SOLAR_HEAT drivers are dropped.
        for (Tag entry : tag.getList("Drivers", Tag.TAG_COMPOUND)) {
            var value = (CompoundTag) entry;
            try {
                var family = EnergyHubGenerators.valueOf(value.getString("Family"));
                if (family == EnergyHubGenerators.SOLAR_HEAT) continue;
                round.add(new Driver(family, EnergyHubGenerators.Mode.valueOf(value.getString("Mode")),
                        Math.max(0, value.getLong("Active")), Math.max(0, value.getLong("Passive"))));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // A running artificial sun round saved without a helium amount falls back to 100000.
        roundHelium = length > 0 && round.stream().anyMatch(d -> d.family == EnergyHubGenerators.ARTIFICIAL_SUN
                && d.active > 0) ? tag.contains("RoundHelium", Tag.TAG_LONG)
                ? Math.clamp(tag.getLong("RoundHelium"), 0L, EnergyHubGenerators.Fuel.HYDROGEN.amount)
                : 100000L : 0L;
        // Refunds are replaced entirely, and stay empty when FactoryAmounts.load returns null.
        refunds.clear();
        var loaded = FactoryAmounts.load(tag.getList("Refunds", Tag.TAG_COMPOUND), registries);
        if (loaded != null) {
            refunds.putAll(loaded);
        }
    }
}
