package com.zendetor.factory;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Validates factory upgrades and works out where their materials come from: the network first,
 * then the player.
 *
 * <p>Nothing here moves items (network queries use {@code Actionable.SIMULATE} only); the caller
 * carries out exactly what a {@link Plan} and {@link Funding} describe.</p> */
public final class FactoryUpgrades {
    private FactoryUpgrades() {
    }

    /** A block waiting for placement. */
    public record Placement(BlockPos pos, BlockState state) {
    }

    /** Plan of the materials and placements of the selected upgrades. */
    public record Plan(Map<AEItemKey, Long> materials, List<Placement> blocks, List<BlockPos> generated) {
    }

    /** Player-side portion of the funding: a stack to take from a player inventory slot. */
    public record PlayerTake(int slot, ItemStack stack) {
    }

    /** Where each material will be taken from: the network or the player (or it is missing). */
    public record Funding(Map<AEItemKey, Long> network, List<PlayerTake> player, Map<AEItemKey, Long> missing) {
    }

    /** Bitmask of all upgrades available in the structure definition. */
    public static int availableMask() {
        FactoryStructure structure = FactoryStructure.definition();
        int mask = 0;
        // Bits of every upgrade the definition offers; plan returns null for any selection with a
        // bit outside this mask.
        for (FactoryStructure.Upgrade upgrade : FactoryStructure.Upgrade.values()) {
            if (structure.upgradeAvailable(upgrade)) {
                mask |= upgrade.bit();
            }
        }
        return mask;
    }

    /** Non-generated materials for the UI icons, aggregated across the selected upgrades. */
    public static List<ItemStack> materialIcons(int selection) {
        // The linked map keeps icons in upgrade order, then cell order, with each material listed
        // once where it first appears.
        Map<AEItemKey, Long> materials = new LinkedHashMap<>();
        for (FactoryStructure.Upgrade upgrade : FactoryStructure.Upgrade.values()) {
            if ((selection & upgrade.bit()) == 0) {
                continue;
            }
            for (FactoryStructure.Cell cell : FactoryStructure.definition().upgradeCells(upgrade)) {
                // Generated cells are not built from items, so they get no icon here and no
                // material cost in plan.
                if (cell.generated()) continue;
                // Blocks with no item key are left out of the icons instead of failing.
                AEItemKey key = AEItemKey.of(BuiltInRegistries.BLOCK.get(cell.block()));
                if (key != null) {
                    materials.merge(key, 1L, Long::sum);
                }
            }
        }
        // Each cell adds one, so a count is the number of cells using that block; toIntExact
        // throws rather than wrapping above Integer.MAX_VALUE.
        return materials.entrySet().stream()
                .map(entry -> entry.getKey().toStack(Math.toIntExact(entry.getValue()))).toList();
    }

    /** Plans the selected upgrades for the placed formation, or null if they cannot be built there. */
    public static Plan plan(FactoryStructure.View view, FactoryFormation formation, int selection) {
        // A zero selection plans nothing and is reported like an unbuildable one.
        if (formation == null || selection == 0) {
            return null;
        }
        FactoryStructure structure = FactoryStructure.definition();
        LinkedHashMap<AEItemKey, Long> materials = new LinkedHashMap<>();
        List<Placement> blocks = new ArrayList<>();
        List<BlockPos> generated = new ArrayList<>();
        for (FactoryStructure.Upgrade upgrade : FactoryStructure.Upgrade.values()) {
            if ((selection & upgrade.bit()) == 0) {
                continue;
            }
            // One unavailable selected upgrade voids the whole selection, not just that upgrade.
            if (!structure.upgradeAvailable(upgrade)) {
                return null;
            }
            for (FactoryStructure.Cell cell : structure.upgradeCells(upgrade)) {
                BlockPos pos = formation.position(cell.offset());
                // An unloaded cell cannot be inspected, so the plan is refused rather than
                // guessed.
                if (!view.loaded(pos)) {
                    return null;
                }
                // A cell that already holds its block needs no material. A generated cell counts
                // as built only while the upgrade's machine sits directly below it, and that block
                // must be loaded too.
                if (cell.block().equals(view.block(pos))) {
                    if (cell.generated() && (!view.loaded(pos.below()) || !upgrade.machine.equals(view.block(pos.below())))) {
                        return null;
                    }
                    continue;
                }
                BlockState current = view.state(pos);
                // Anything but air, including an unknown state, blocks the upgrade; existing
                // blocks are never replaced.
                if (current == null || !current.isAir()) {
                    return null;
                }
                // Generated cells are recorded only by position and cost nothing.
                if (cell.generated()) {
                    generated.add(pos);
                    continue;
                }
                // The state is rotated by the formation's quarter turns, and the material key
                // comes from that rotated state's block.
                BlockState state = cell.placementState(formation.quarterTurns());
                AEItemKey key = AEItemKey.of(state.getBlock());
                if (key == null) {
                    return null;
                }
                // Counts add up across upgrades, so two upgrades needing the same block ask for
                // both units.
                materials.merge(key, 1L, Long::sum);
                blocks.add(new Placement(pos, state));
            }
        }
        // Every collection in the returned plan is read-only.
        return new Plan(Collections.unmodifiableMap(materials), List.copyOf(blocks), List.copyOf(generated));
    }

    /** Missing quantity per canonical material if the network does not fully cover the plan. */
    public static Map<AEItemKey, Long> shortages(Plan plan, MEStorage storage, IActionSource actionSource) {
        // No inventory is given, so only the network is counted; whatever it cannot simulate
        // extracting is reported missing.
        return new MaterialSources(storage, null, actionSource).fund(plan).missing();
    }

    /** The sources of the materials of an upgrade, including item variants stored in the network.
     *
     * <p>A block's item may be stored in the network under several keys; the network is searched under
     * every variant of the item, then the player inventory (if given) is searched by item.
     * {@link #fund(Plan)} only calculates the allocation and moves nothing.</p> */
    public static final class MaterialSources {
        private final MEStorage storage;
        private final Inventory inventory;
        private final IActionSource source;
        private final Map<Item, List<AEItemKey>> variantsByItem = new LinkedHashMap<>();

        public MaterialSources(MEStorage storage, Inventory inventory, IActionSource source) {
            this.storage = storage;
            this.inventory = inventory;
            this.source = source;
            // This snapshot is taken once and fund never refreshes it. Only item keys with a
            // positive amount are indexed, grouped by item regardless of components.
            if (storage != null) {
                for (Object2LongMap.Entry<AEKey> entry : storage.getAvailableStacks()) {
                    if (entry.getLongValue() <= 0 || !(entry.getKey() instanceof AEItemKey key)) continue;
                    variantsByItem.computeIfAbsent(key.getReadOnlyStack().getItem(), ignored -> new ArrayList<>()).add(key);
                }
            }
        }

        /** Calculates the allocation of a plan (see {@link #fund(Map)}) without moving anything. */
        public Funding fund(Plan plan) {
            return fund(plan.materials());
        }

        /**
         * Calculates the allocation of requested materials (canonical key → quantity) without moving anything:
         * first what the network has (under all variants of the item), the rest from the player.
         */
        public Funding fund(Map<AEItemKey, Long> materials) {
            LinkedHashMap<AEItemKey, Long> network = new LinkedHashMap<>();
            ArrayList<PlayerTake> player = new ArrayList<>();
            LinkedHashMap<AEItemKey, Long> missing = new LinkedHashMap<>();
            materials.forEach((canonical, amount) -> {
                Item item = canonical.getReadOnlyStack().getItem();
                // The exact key is tried first, so other variants are drawn on only for what it
                // cannot cover.
                long left = takeNetwork(network, canonical, amount);
                for (AEItemKey variant : variantsByItem.getOrDefault(item, List.of())) {
                    if (left == 0) break;
                    if (canonical.equals(variant)) continue; // the canonical key was just asked
                    left = takeNetwork(network, variant, left);
                }
                if (inventory != null) {
                    // Main slots are scanned in index order until covered; a slot matches on item
                    // alone, whatever its components.
                    for (int slot = 0; slot < inventory.items.size() && left > 0; slot++) {
                        left = takePlayer(player, slot, item, left);
                    }
                    if (left > 0) left = takePlayer(player, Inventory.SLOT_OFFHAND, item, left);
                }
                if (left > 0) {
                    // A shortfall is always recorded under the canonical key, never under a
                    // variant.
                    missing.put(canonical, left);
                }
            });
            return new Funding(Collections.unmodifiableMap(network), List.copyOf(player), Collections.unmodifiableMap(missing));
        }

        private long takeNetwork(Map<AEItemKey, Long> network, AEItemKey key, long left) {
            if (storage == null) return left;
            // Simulation only; clamping to 0..left keeps an out-of-range answer from storage from
            // making left negative or larger.
            long taken = Math.clamp(storage.extract(key, left, Actionable.SIMULATE, source), 0L, left);
            if (taken > 0) {
                network.put(key, taken);
            }
            return left - taken;
        }

        private long takePlayer(List<PlayerTake> result, int slot, Item item, long left) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) return left;
            // The cast holds because the minimum never exceeds the stack's int count. Example: 70
            // left against a 64 stack takes 64 and leaves 6.
            int take = (int) Math.min(left, stack.getCount());
            // copyWithCount leaves the slot's own stack untouched.
            result.add(new PlayerTake(slot, stack.copyWithCount(take)));
            return left - take;
        }
    }
}
