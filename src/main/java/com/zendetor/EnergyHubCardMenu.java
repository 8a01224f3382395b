/*
 * Backs a container menu in which a player views and edits the upgrade cards installed in the
 * energy controller that the display block points to. On the server, syncState rebuilds the
 * integer array from the controller's installed cards before every broadcastChanges, and data
 * slots mirror that array to the client, which reads it back through the small accessors.
 * clickMenuButton routes button ids to several actions: placing carried cards, taking cards,
 * toggling view mode, selecting families, installing from network or player storage, and ordering
 * shortages through crafting. Results reach the client as feedback lines, either by packet or
 * stored directly.
 */
package com.zendetor;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.factory.FactoryUpgrades;
import com.zendetor.power.EnergyHubCardFeedback;
import com.zendetor.power.EnergyHubUpgrades;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Menu where a player installs, takes and orders Energy Hub upgrade cards. */
public final class EnergyHubCardMenu extends AbstractContainerMenu {
    /**
     * Sizes the data array and bounds every per-family button range.
     */
    private static final int FAMILIES = EnergyHubUpgrades.ALL.size();
    private final MultiblockDisplayBlockEntity display;
    private final Player viewer;
    /** Integer property layout: view mode, selection mask, latest selection, tiers, counts, card ids. */
    private final int[] data = new int[3 + FAMILIES * 4];
    /**
     * Order in which families were selected, so latest() can fall back to an earlier choice when
     * the newest is deselected. It is changed only inside clickMenuButton, which acts only on a
     * ServerLevel, so on the client this stays empty and only data[2] carries the result.
     */
    private final ArrayDeque<Integer> selectionHistory = new ArrayDeque<>();
    private List<Component> feedback = List.of();
    /**
     * nanoTime deadline after which feedback() hides the lines; 0 means the lines never expire.
     */
    private long successUntil;

    public EnergyHubCardMenu(int id, Inventory inventory, MultiblockDisplayBlockEntity display) {
        super(ModMenus.AE_ENERGY_HUB_CARDS.get(), id);
        this.display = display;
        viewer = inventory.player;
        // Exposes the whole array as data slots, so every index written by syncState or a button
        // handler reaches the client menu.
        addDataSlots(new ContainerData() {
            @Override public int get(int slot) { return data[slot]; }
            @Override public void set(int slot, int value) { data[slot] = value; }
            @Override public int getCount() { return data.length; }
        });
        // Main inventory slots 9..35 become menu slots 0..26 in three rows of nine, e.g. slot 10
        // maps to inventory 19 at x=26, y=118; the hotbar then fills menu slots 27..35.
        for (int slot = 0; slot < 27; slot++) {
            addSlot(new Slot(inventory, 9 + slot, 8 + slot % 9 * 18, 100 + slot / 9 * 18));
        }
        for (int slot = 0; slot < 9; slot++) addSlot(new Slot(inventory, slot, 8 + slot * 18, 157));
        // Fills the array before the first broadcast; it returns at once when no display is given.
        syncState();
    }

    public boolean viewing() { return data[0] != 0; }
    /**
     * One bit per family ordinal, so the int mask holds up to 32 families.
     */
    public boolean selected(EnergyHubUpgrades family) { return (data[1] & 1 << family.ordinal()) != 0; }
    /** Index of the family selected most recently, or -1 when none is selected. */
    public int latest() { return data[2] - 1; }
    public int level(EnergyHubUpgrades family) { return data[3 + family.ordinal()]; }
    public int installed(EnergyHubUpgrades family) { return data[3 + FAMILIES + family.ordinal()]; }
    /**
     * Rebuilds an installed card from its stored registry id, with the installed count as the
     * stack size. When nothing is installed, view mode previews the first item of the last
     * available tier with a count of one; otherwise it returns empty.
     */
    public ItemStack displayedCard(EnergyHubUpgrades family) {
        int count = installed(family);
        if (count > 0) {
            int offset = 3 + FAMILIES * 2 + family.ordinal() * 2;
            // Joins the two 16-bit halves, e.g. 0x0012 and 0x0001 give id 0x10012.
            var item = BuiltInRegistries.ITEM.byId(data[offset] & 0xFFFF | (data[offset + 1] & 0xFFFF) << 16);
            return item == null ? ItemStack.EMPTY : new ItemStack(item, count);
        }
        var ladder = family.available();
        return viewing() && !ladder.isEmpty() ? new ItemStack(ladder.getLast().items().getFirst()) : ItemStack.EMPTY;
    }

    /** Replaces operation feedback; success flashes for one second. */
    public void receive(List<Component> lines, boolean success) {
        feedback = List.copyOf(lines);
        // A failure stores 0, so its lines stay until the next receive replaces them.
        successUntil = success ? System.nanoTime() + 1_000_000_000L : 0L;
    }

    public List<Component> feedback() {
        // Compares by difference so a wrapped nanoTime still orders correctly; once the deadline
        // passes, success lines read as empty.
        return successUntil != 0L && System.nanoTime() - successUntil >= 0L ? List.of() : feedback;
    }

    /** Sends feedback to the client of a server player, or stores it directly otherwise. */
    private void send(Player player, List<Component> lines, boolean success) {
        if (player instanceof ServerPlayer server) {
            // The packet carries containerId so the client can match it to this menu.
            PacketDistributor.sendToPlayer(server, new EnergyHubCardFeedback(containerId, lines, success));
        } else {
            receive(lines, success);
        }
    }

    private void status(Player player, String key, Object... args) {
        send(player, List.of(Component.translatable("gui.ae2mm.energy_hub.cards." + key, args)), false);
    }

    private MultiblockDisplayBlockEntity controller() {
        return display == null ? null : display.energyController();
    }

    /**
     * For each family, writes the installed tier level (0 if none), the installed count, and the
     * registry id of the first installed stack at that tier. With no controller the installed list
     * is empty, so every family reads as zero.
     */
    private void syncState() {
        if (display == null) return;
        var controller = controller();
        var installed = controller == null ? List.<ItemStack>of() : controller.installedEnergyCards();
        for (var family : EnergyHubUpgrades.ALL) {
            var tier = family.installedTier(installed);
            int level = 3 + family.ordinal();
            data[level] = tier == null ? 0 : tier.level();
            data[level + FAMILIES] = family.installedCount(installed);
            int item = 3 + FAMILIES * 2 + family.ordinal() * 2;
            // The tier != null test keeps the id at 0 when the family has no installed tier.
            int id = installed.stream()
                    .filter(stack -> family.tier(stack) == tier && tier != null)
                    .findFirst()
                    .map(stack -> BuiltInRegistries.ITEM.getId(stack.getItem()))
                    .orElse(0);
            // Splits the id into 16-bit halves; displayedCard joins them again.
            data[item] = id & 0xFFFF;
            data[item + 1] = id >>> 16;
        }
    }

    @Override
    public void broadcastChanges() {
        // Resyncs first so controller changes made outside this menu are included in the values
        // super sends.
        syncState();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a display the menu stays open only on the client side.
        if (display == null) return player.level().isClientSide;
        return display.canAccess(player) && display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_UPGRADE;
    }

    /**
     * Fixed button ids; the per-family ranges below start 16 apart, so each range fits up to 16
     * families without overlapping the next.
     */
    public static final int VIEW = 0;
    public static final int ORDER = 1;
    public static final int BACK = 2;
    /** Buttons from SELECT, one per card family, toggle that family's selection. */
    public static final int SELECT = 16;
    /** Buttons from INSTALL, one per card family, install cards of that family from the network or player inventory. */
    public static final int INSTALL = 32;
    /** Buttons from TAKE_ALL and TAKE_HALF, one per card family, take that family's cards onto the cursor. */
    public static final int TAKE_ALL = 64;
    public static final int TAKE_HALF = 80;
    public static final int PLACE_STACK = 3;
    public static final int PLACE_ONE = 4;

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Every button needs a server level, this menu open, a valid display and permission to
        // interact at its position.
        if (display == null || player.containerMenu != this || !(player.level() instanceof ServerLevel level)
                || !stillValid(player) || !level.mayInteract(player, display.getBlockPos())) return false;
        if (action == PLACE_STACK || action == PLACE_ONE) {
            // Placing works only in edit mode and needs build rights; it fails when no carried
            // card can be installed.
            if (viewing() || !player.getAbilities().mayBuild || !installCarried(action == PLACE_ONE)) return false;
            broadcastChanges();
            return true;
        }
        // The remaining actions need an empty cursor, since taking cards replaces the carried
        // stack outright.
        if (!getCarried().isEmpty()) return false;
        if (action == BACK) {
            // Replaces this menu with the main hub menu, so nothing is broadcast here.
            player.openMenu(new SimpleMenuProvider((id, inventory, other) -> new EnergyHubMenu(id, inventory, true, display),
                    display.getDisplayName()));
            return true;
        }
        if (action == VIEW) {
            // Leaving view mode clears the selection mask, the latest selection and its history;
            // the empty send clears old feedback.
            data[0] ^= 1;
            if (!viewing()) selectionHistory.clear();
            if (!viewing()) data[1] = data[2] = 0;
            send(player, List.of(), false);
        } else if (!viewing()) {
            // Take all or half of one family's installed cards onto the cursor.
            int takeFamily = action >= TAKE_HALF ? action - TAKE_HALF : action - TAKE_ALL;
            if (takeFamily < 0 || takeFamily >= FAMILIES || !player.getAbilities().mayBuild) return false;
            var hub = controller();
            if (hub == null) return false;
            var card = hub.takeEnergyCard(EnergyHubUpgrades.ALL.get(takeFamily), action >= TAKE_HALF);
            if (card.isEmpty()) return false;
            // The cursor is known to be empty here, so setting it loses nothing.
            setCarried(card);
        } else if (action == ORDER) {
            order(player);
        } else if (action >= SELECT && action < SELECT + FAMILIES) {
            int family = action - SELECT;
            // A family with no available tiers cannot be selected.
            if (EnergyHubUpgrades.ALL.get(family).available().isEmpty()) return false;
            // Toggles the bit and keeps the history in step. For example, selecting 1 then 3 gives
            // history [1,3] and data[2]=4; deselecting 3 leaves [1], so latest() is 1.
            data[1] ^= 1 << family;
            if ((data[1] & 1 << family) != 0) selectionHistory.addLast(family);
            else selectionHistory.removeLastOccurrence(family);
            data[2] = selectionHistory.isEmpty() ? 0 : selectionHistory.getLast() + 1;
            send(player, List.of(), false);
        } else if (action >= INSTALL && action < INSTALL + FAMILIES) {
            if (!player.getAbilities().mayBuild) return false;
            install(player, EnergyHubUpgrades.ALL.get(action - INSTALL));
        } else {
            return false;
        }
        // Ordering can open the crafting confirmation menu, after which this menu no longer needs
        // broadcasting.
        if (player.containerMenu == this) broadcastChanges();
        return true;
    }

    /** Installs the carried cards and leaves the rest on the cursor. */
    private boolean installCarried(boolean single) {
        var held = getCarried();
        int changed = installHeld(held, single);
        if (changed == 0) return false;
        setCarried(held.copyWithCount(held.getCount() - changed));
        return true;
    }

    /** Installs as many of the held cards as the family has room for and returns that count. */
    private int installHeld(ItemStack held, boolean single) {
        // The held stack belongs to the first family that recognises it as one of its tiers.
        var family = EnergyHubUpgrades.ALL.stream().filter(candidate -> candidate.tier(held) != null)
                .findFirst().orElse(null);
        var hub = controller();
        if (hub == null || family == null) return 0;
        var installed = hub.installedEnergyCards();
        var locked = family.installedTier(installed);
        // Once a family has a tier installed, cards of another tier are refused.
        if (locked != null && locked != family.tier(held)) return 0;
        int missing = family.limit() - family.installedCount(installed);
        // Example: limit 4 with 1 installed and 5 held installs 3 and leaves 2; a single placement
        // installs 1.
        int amount = Math.min(missing, single ? 1 : held.getCount());
        if (amount > 0) hub.addEnergyCards(List.of(held.copyWithCount(amount)));
        return amount;
    }

    /**
     * Fills the family's free room from AE network storage and the player inventory, trying
     * eligible tiers and their items in order. It stops at the first item that can be at least
     * partly funded and reports "no_cards" when none can.
     */
    private void install(Player player, EnergyHubUpgrades family) {
        var hub = controller();
        if (hub == null || !hub.formed()) {
            status(player, "inactive");
            return;
        }
        var installed = family.installedTier(hub.installedEnergyCards());
        int missing = family.limit() - family.installedCount(hub.installedEnergyCards());
        if (missing <= 0) return;
        var grid = hub.energyOrderGrid();
        var network = grid == null ? null : grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        var materials = new FactoryUpgrades.MaterialSources(network, player.getInventory(), source);
        for (var tier : eligibleTiers(family, installed)) {
            for (var item : tier.items()) {
                var key = AEItemKey.of(item);
                var request = Map.of(key, (long) missing);
                var funds = materials.fund(request);
                // Skips the item only when none of the requested amount could be funded; partial
                // funding goes ahead.
                if (funds.missing().getOrDefault(key, 0L) >= missing) continue;
                var funded = new ArrayList<ItemStack>();
                funds.network().forEach((funded_item, amount) -> {
                    // Splits network amounts into stacks no larger than the item's max stack size,
                    // e.g. 70 with max 64 gives 64 and 6.
                    for (long left = amount; left > 0;) {
                        int moved = (int) Math.min(left, funded_item.getReadOnlyStack().getMaxStackSize());
                        funded.add(funded_item.toStack(moved));
                        left -= moved;
                    }
                });
                funds.player().forEach(taken -> funded.add(taken.stack()));
                if (FactoryOperations.placeFunded(player, network, source, funds, () -> {
                    // The callback adds cards only if the controller, the installed tier and the
                    // free room still match what was measured before funding; otherwise it returns
                    // false.
                    if (controller() == hub && family.installedTier(hub.installedEnergyCards()) == installed
                                && family.limit() - family.installedCount(hub.installedEnergyCards()) == missing) {
                        hub.addEnergyCards(funded);
                        return true;
                    }
                    return false;
                })) send(player, List.of(), false);
                else status(player, "failed");
                return;
            }
        }
        status(player, "no_cards");
    }

    /** A family already installed at one tier admits only more cards from that tier. */
    private static List<EnergyHubUpgrades.Tier> eligibleTiers(EnergyHubUpgrades family,
                                                              EnergyHubUpgrades.Tier installed) {
        // With nothing installed, tiers are tried in reverse of available(); an installed tier is
        // the only candidate.
        return installed == null ? family.available().reversed() : List.of(installed);
    }

    /**
     * Builds one crafting request for the selected families and opens AE2's confirmation menu for
     * it. A family with room is covered if any item in an eligible tier is fully on hand;
     * otherwise the first tier with a craftable item contributes its smallest shortage. One family
     * with no such tier aborts the whole order.
     */
    private void order(Player player) {
        var hub = controller();
        var grid = hub == null ? null : hub.energyOrderGrid();
        if (hub == null || grid == null) {
            status(player, "inactive");
            return;
        }
        // An empty selection or missing build rights returns without feedback.
        if (data[1] == 0 || !player.getAbilities().mayBuild) return;
        var storage = grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        var funding = new FactoryUpgrades.MaterialSources(storage, player.getInventory(), source);
        var missing = new LinkedHashMap<AEItemKey, Long>();
        var unavailable = new ArrayList<AEItemKey>();
        var crafting = grid.getCraftingService();
        for (var family : EnergyHubUpgrades.ALL) {
            if (!selected(family)) continue;
            var installed = hub.installedEnergyCards();
            int wanted = family.limit() - family.installedCount(installed);
            if (wanted <= 0) continue;
            AEItemKey firstPattern = null;
            boolean handled = false;
            for (var tier : eligibleTiers(family, family.installedTier(installed))) {
                var items = tier.items().stream().map(AEItemKey::of).toList();
                if (items.isEmpty()) continue;
                if (firstPattern == null) firstPattern = items.getFirst();
                var tierMissing = new LinkedHashMap<AEItemKey, Long>();
                for (var item : items) {
                    // Each item's shortage is measured on its own.
                    var one = Map.of(item, (long) wanted);
                    tierMissing.put(item, funding.fund(one).missing().getOrDefault(item, 0L));
                }
                // A tier with any item fully on hand needs no order for this family.
                if (tierMissing.containsValue(0L)) {
                    handled = true;
                    break;
                }
                // Example: 3 wanted, item A short 3 and B short 1, both craftable, so B is ordered
                // with 1.
                var selected = tierMissing.entrySet().stream()
                        .filter(entry -> crafting.isCraftable(entry.getKey()))
                        .min(Map.Entry.comparingByValue()).orElse(null);
                if (selected != null) {
                    missing.put(selected.getKey(), selected.getValue());
                    handled = true;
                    break;
                }
            }
            // Names the first item of the first non-empty tier as the missing pattern.
            if (!handled && firstPattern != null) unavailable.add(firstPattern);
        }
        if (!unavailable.isEmpty()) {
            send(player, unavailable.stream()
                    .<Component>map(item -> Component.translatable("gui.ae2mm.energy_hub.cards.pattern", item.getDisplayName()))
                    .toList(), false);
            return;
        }
        if (missing.isEmpty()) {
            status(player, "enough");
            return;
        }
        if (!(player instanceof ServerPlayer server) || !EnergyHubCrafting.open(display, server, missing, true)) {
            status(player, "failed");
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();
        var copy = stack.copy();
        // Edit mode shift-installs cards; view mode keeps the normal inventory swap.
        if (!viewing() && EnergyHubUpgrades.ALL.stream().anyMatch(family -> family.tier(stack) != null)) {
            // Uses the same checks as the place buttons, plus an empty cursor.
            if (display == null || player.containerMenu != this || !stillValid(player)
                || !player.getAbilities().mayBuild || !getCarried().isEmpty()
                || !player.level().mayInteract(player, display.getBlockPos())) return ItemStack.EMPTY;
            int changed = installHeld(stack, false);
            if (changed == 0) return ItemStack.EMPTY;
            // The slot keeps the cards that did not fit.
            slot.setByPlayer(stack.copyWithCount(stack.getCount() - changed));
            broadcastChanges();
            // Returning EMPTY stops the handler from calling quickMoveStack again for this slot.
            return ItemStack.EMPTY;
        }
        // Menu slots 0..26 move to the hotbar (27..35), and hotbar slots move to the main
        // inventory.
        if (index < 27 ? !moveItemStackTo(stack, 27, 36, false)
                : !moveItemStackTo(stack, 0, 27, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }
}
