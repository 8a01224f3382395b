/*
 * Serves two container screens for one multiblock display. The controller screen has projection,
 * placement and dismantle buttons and shows packed energy readouts. The upgrade screen holds
 * generator machines in 36 storage slots and has catalog and fuel-feeding views. On the server,
 * syncFlags copies block-entity state into data slots and int arrays before each broadcastChanges,
 * and the client reads that state back through the accessor methods. Buttons arrive as integer
 * action codes in clickMenuButton, which switches views, selects families, buys machines or queues
 * crafting orders; feedback text goes through send and is read back through messages().
 */
package com.zendetor;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.factory.FactoryUpgrades;
import com.zendetor.power.EnergyHubCardFeedback;
import com.zendetor.power.EnergyHubDyson;
import com.zendetor.power.EnergyHubGenerators;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Both screen kinds share this class, and the upgrade flag fixed at construction decides which
 * data slots and storage slots exist. Slot indices therefore differ: player inventory starts at 36
 * on the upgrade screen and at 0 on the controller screen.
 */
public final class EnergyHubMenu extends AbstractContainerMenu {
    /**
     * Button action codes for clickMenuButton; codes 0 to 2 only act on the controller screen,
     * while 3 to 6 only act on the upgrade screen.
     */
    public static final int PROJECT = 0;
    public static final int PLACE = 1;
    public static final int DISMANTLE = 2;
    public static final int CARDS = 3;
    public static final int VIEW = 4;
    public static final int ORDER = 5;
    /** Toggles the fuel feeding view. */
    public static final int PASSIVE = 6;
    /**
     * Base codes for the first sixteen families: selecting family i sends 16 + i and installing it
     * sends 32 + i, giving the ranges 16 to 31 and 32 to 47.
     */
    public static final int SELECT_GENERATOR = 16;
    public static final int INSTALL_GENERATOR = 32;

    /** Generator view modes. */
    public static final int NORMAL = 0;
    public static final int CATALOG = 1;
    public static final int FEEDING = 2;

    // Button action ranges for the generator families beyond the first sixteen.
    private static final int GENERATOR_COUNT = EnergyHubGenerators.ALL.size();
    private static final int OLD_GENERATOR_COUNT = 16;
    /**
     * Families 16 and 17 use the two-code ranges starting at 48 and 50; family 18 onward uses
     * ranges starting at 52 and 55, as traced in generatorAction.
     */
    private static final int SELECT_DYSON = 48;
    private static final int INSTALL_DYSON = 50;
    private static final int SELECT_ASSEMBLY = 52;
    private static final int INSTALL_ASSEMBLY = 55;
    /**
     * Second selection bitmask word, for families 16 and up, placed right after the per-family
     * status words at 3 to 2 + GENERATOR_COUNT; the ten Dyson words follow it.
     */
    private static final int UPPER_SELECTION = 3 + GENERATOR_COUNT;
    private static final int DYSON_DATA = UPPER_SELECTION + 1;

    private final boolean upgrade;
    /**
     * Null on the client, where values come only from synced data; methods treat a null display as
     * the client side and skip server work.
     */
    private final MultiblockDisplayBlockEntity display;
    /**
     * Bit 1 means formed, bit 2 means projection enabled, bit 4 means energy stacks enabled (set
     * only on the upgrade screen).
     */
    private final DataSlot flags = DataSlot.standalone();
    private final DataSlot dismantle = DataSlot.standalone();
    /**
     * Controller readouts in 16-bit words, because synced container data carries 16 bits per
     * value: 0 to 3 hold stored energy, 4 to 7 capacity, 8 to 10 three stats.
     */
    private final int[] energy = new int[11];
    /**
     * Upgrade screen state: 0 view mode, 1 selection bits for families 0 to 15, 2 latest family
     * plus one (0 for none), 3 + i status of family i, UPPER_SELECTION bits for families 16 up,
     * then ten 16-bit Dyson words.
     */
    private final int[] generators = new int[DYSON_DATA + 10];
    /**
     * Maps a family ordinal to its menu slot index; filled by the layout loop in the constructor.
     */
    private final int[] generatorSlots = new int[GENERATOR_COUNT];
    /** Selected families in the order they were picked, most recent last. */
    private final ArrayDeque<Integer> selection = new ArrayDeque<>();
    /**
     * The player who opened the menu; send uses it to choose between a network packet and local
     * storage.
     */
    private final Player viewer;
    private List<Component> messages = List.of();
    /**
     * System.nanoTime deadline for the current messages, or 0 when they never expire.
     */
    private long expires;
    /**
     * Game tick until which the highlighted family's status is forced to 2 in the feeding view;
     * highlighted is -1 when no family is highlighted.
     */
    private long highlightedUntil;
    private int highlighted = -1;
    /**
     * Last notice list pushed in the feeding view, compared in broadcastChanges so unchanged
     * notices are not sent again.
     */
    private List<Component> shownFuel = List.of();

    public EnergyHubMenu(int id, Inventory inventory, boolean upgrade, MultiblockDisplayBlockEntity display) {
        // The menu type depends on the screen kind. Data slots, storage slots and player slots are
        // then added in a fixed order, and the slot index arithmetic in clicked and quickMoveStack
        // relies on that order.
        super(upgrade ? ModMenus.AE_ENERGY_HUB_UPGRADE.get() : ModMenus.AE_ENERGY_HUB_CONTROLLER.get(), id);
        this.upgrade = upgrade;
        this.display = display;
        viewer = inventory.player;
        addDataSlot(flags);
        addDataSlot(dismantle);
        // Only one of the two data blocks is registered, so client and server must build the menu
        // with the same upgrade flag for the data slots to line up.
        if (!upgrade) {
            addDataSlots(new ContainerData() {
                @Override
                public int get(int i) {
                    return energy[i];
                }

                @Override
                public void set(int i, int value) {
                    energy[i] = value;
                }

                @Override
                public int getCount() {
                    return energy.length;
                }
            });
        }
        if (upgrade) {
            addDataSlots(new ContainerData() {
                @Override
                public int get(int i) {
                    return generators[i];
                }

                @Override
                public void set(int i, int value) {
                    generators[i] = value;
                }

                @Override
                public int getCount() {
                    return generators.length;
                }
            });
            // On the client the slots use a fresh generator inventory whose change callback does
            // nothing; on the server they edit the block entity's upgrade container.
            SimpleContainer storage = display == null
                    ? MultiblockDisplayBlockEntity.generatorInventory(() -> {})
                    : display.energyUpgradeItems();
            // Available families come first, then unavailable ones, then the spare storage slots.
            var order = new ArrayList<Integer>();
            for (EnergyHubGenerators family : EnergyHubGenerators.ALL) {
                if (!family.available().isEmpty()) order.add(family.ordinal());
            }
            for (EnergyHubGenerators family : EnergyHubGenerators.ALL) {
                if (family.available().isEmpty()) order.add(family.ordinal());
            }
            // Container indices from GENERATOR_COUNT to 35 are spare storage; the loop below takes
            // exactly 36 entries from this list.
            for (int i = GENERATOR_COUNT; i < 36; i++) order.add(i);
            // Position i sets the on-screen cell while familyIndex picks the container slot, so
            // available families appear first without items being moved; for example, position 10
            // sits at x 26, y 27.
            for (int i = 0; i < 36; i++) {
                int familyIndex = order.get(i);
                if (familyIndex < GENERATOR_COUNT) generatorSlots[familyIndex] = i;
                addSlot(new Slot(storage, familyIndex, 8 + i % 9 * 18, 9 + i / 9 * 18) {
                    @Override
                    public boolean isActive() {
                        return mode() == EnergyHubMenu.NORMAL;
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        return isActive();
                    }

                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        if (!isActive()) return false;
                        // Spare slots past the families accept no items.
                        if (familyIndex >= GENERATOR_COUNT) return false;
                        return acceptsGenerator(familyIndex, getItem(), stack);
                    }

                    @Override
                    public int getMaxStackSize() {
                        return familyIndex < GENERATOR_COUNT
                                ? machineLimit(familyIndex)
                                : super.getMaxStackSize();
                    }

                    @Override
                    public int getMaxStackSize(ItemStack stack) {
                        return familyIndex < GENERATOR_COUNT
                                && acceptsGenerator(familyIndex, getItem(), stack)
                                ? machineLimit(familyIndex)
                                : super.getMaxStackSize(stack);
                    }

                    @Override
                    public java.util.Optional<ItemStack> tryRemove(int amount, int maximum, Player player) {
                        if (!mayPickup(player) || !hasItem()) return java.util.Optional.empty();
                        int count = Math.min(Math.min(amount, maximum), getItem().getMaxStackSize());
                        return count <= 0
                                ? java.util.Optional.empty()
                                : java.util.Optional.ofNullable(remove(count))
                                        .filter(stack -> !stack.isEmpty());
                    }

                    @Override
                    public ItemStack safeInsert(ItemStack stack, int amount) {
                        return mayPlace(stack) && getItem().getCount() < getMaxStackSize(stack)
                                ? super.safeInsert(stack, amount) : stack;
                    }

                    @Override
                    public void setChanged() {
                        super.setChanged();
                        if (display != null && familyIndex < GENERATOR_COUNT && getItem().isEmpty()) {
                            var hub = display.energyController();
                            if (hub != null) hub.generator().clearFeeding(familyIndex);
                        }
                    }
                });
            }
        }
        // Player rows sit lower on the upgrade screen below the four-row storage grid; inventory
        // indices 9 to 35 form the main rows and 0 to 8 the hotbar.
        int playerY = upgrade ? 158 : 126;
        int hotbarY = upgrade ? 216 : 184;
        for (int i = 0; i < 27; i++)
            addSlot(new Slot(inventory, 9 + i, 8 + i % 9 * 18, playerY + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, hotbarY));
        // Fills the synced values before the first sync so the opening state matches the block
        // entity.
        syncFlags();
    }

    public boolean upgrade() {
        return upgrade;
    }

    public int mode() {
        return generators[0];
    }

    /**
     * Families 0 to 15 use word 1 and later families use the UPPER_SELECTION word; selected takes
     * index % 16 as the bit, so family 17 is bit 1 of the upper word.
     */
    private static int selectionWord(int index) {
        return index < 16 ? 1 : UPPER_SELECTION;
    }

    public boolean selected(int index) {
        return (generators[selectionWord(index)] & 1 << index % 16) != 0;
    }

    /**
     * Maps a family index to its button code and is the inverse of generatorIndex: family 5
     * selects with 21, family 17 installs with 51, family 19 selects with 53.
     */
    public static int generatorAction(int index, boolean install) {
        if (index < OLD_GENERATOR_COUNT) return (install ? INSTALL_GENERATOR : SELECT_GENERATOR) + index;
        if (index < 18) return (install ? INSTALL_DYSON : SELECT_DYSON) + index - OLD_GENERATOR_COUNT;
        return (install ? INSTALL_ASSEMBLY : SELECT_ASSEMBLY) + index - (OLD_GENERATOR_COUNT + 2);
    }

    /**
     * Tries the three ranges in order and returns -1 when the code fits none. For example, action
     * 53 read as a select code gives 18 + 53 - 52 = 19.
     */
    private static int generatorIndex(int action, boolean install) {
        int base = install ? INSTALL_GENERATOR : SELECT_GENERATOR;
        int added = install ? INSTALL_DYSON : SELECT_DYSON;
        if (action >= base && action < base + OLD_GENERATOR_COUNT) return action - base;
        if (action >= added && action < added + 2) return OLD_GENERATOR_COUNT + action - added;
        int assembly = install ? INSTALL_ASSEMBLY : SELECT_ASSEMBLY;
        return action >= assembly && action < assembly + GENERATOR_COUNT - (OLD_GENERATOR_COUNT + 2)
                ? OLD_GENERATOR_COUNT + 2 + action - assembly : -1;
    }

    /**
     * Rebuilds an unsigned value from consecutive 16-bit words in the Dyson area, lowest word
     * first; two words cover 32 bits and four cover 64.
     */
    private long dysonValue(int offset, int words) {
        long value = 0;
        for (int i = 0; i < words; i++) {
            value |= ((long) generators[DYSON_DATA + offset + i] & 0xFFFFL) << 16 * i;
        }
        return value;
    }

    public long dysonSails() {
        return dysonValue(0, 2);
    }

    public long dysonMaximum() {
        return dysonValue(2, 2);
    }

    public long dysonRate() {
        return dysonValue(4, 4);
    }

    public int dysonLaunchBatches() {
        return (int) dysonValue(8, 2);
    }

    /**
     * Inverse of dysonValue, keeping 16 bits per word; bits above words times 16 are dropped.
     */
    private void syncDysonValue(int offset, int words, long value) {
        for (int i = 0; i < words; i++) {
            generators[DYSON_DATA + offset + i] = (int) (value >>> 16 * i) & 0xFFFF;
        }
    }

    /**
     * Word 2 holds the ordinal plus one, so 0 decodes to -1, meaning no family.
     */
    public int latest() {
        return generators[2] - 1;
    }

    /**
     * Low three bits of the family's status word; bit 8 is the assembly flag read by
     * assemblyInstalled.
     */
    public int fuelStatus(int index) {
        return generators[3 + index] & 7;
    }

    public boolean assemblyInstalled(int index) {
        return (generators[3 + index] & 8) != 0;
    }

    /**
     * On the server this reads the controller's energy-stacks setting directly and counts it as
     * off without a controller; on the client it uses flag bit 4 written by syncFlags.
     */
    public int machineLimit(int index) {
        var hub = display == null ? null : display.energyController();
        return EnergyHubGenerators.ALL.get(index).limit(display == null
                ? (flags.get() & 4) != 0 : hub != null && hub.energyStacksEnabled());
    }

    /**
     * Relies on the constructor's layout map, so it only makes sense on the upgrade screen, where
     * storage slots exist.
     */
    public Slot generatorSlot(int index) {
        return getSlot(generatorSlots[index]);
    }

    public ItemStack generatorStack(int index) {
        return generatorSlot(index).getItem();
    }

    /**
     * Compares the nanoTime difference with zero rather than comparing the times directly, which
     * stays correct if nanoTime wraps; untimed messages (expires 0) stay until replaced.
     */
    public List<Component> messages() {
        return expires != 0 && System.nanoTime() - expires >= 0 ? List.of() : messages;
    }

    public void receive(List<Component> lines, boolean timed) {
        messages = List.copyOf(lines);
        // Timed lines expire one second after they arrive.
        expires = timed ? System.nanoTime() + 1_000_000_000L : 0;
    }

    /**
     * Accepts an item only for a non-assembled family whose models match it, and only into an
     * empty slot or onto the same item with the same components, so one slot never mixes models.
     */
    static boolean acceptsGenerator(int index, ItemStack current, ItemStack incoming) {
        EnergyHubGenerators family = EnergyHubGenerators.ALL.get(index);
        return !family.assembled() && family.match(incoming) != null
                && (current.isEmpty() || ItemStack.isSameItemSameComponents(current, incoming));
    }

    public boolean formed() {
        return (flags.get() & 1) != 0;
    }

    public boolean projecting() {
        return (flags.get() & 2) != 0;
    }

    public int dismantleClicks() {
        return dismantle.get();
    }

    public int stat(int index) {
        // Stats are masked to 16 bits and read back as 0 to 65535.
        return energy[8 + index] & 0xffff;
    }

    public long stored() {
        return unpack(0);
    }

    public long capacity() {
        return unpack(4);
    }

    /**
     * Reverses the packing syncFlags writes: value = w0 | w1 << 16 | w2 << 32 | w3 << 48, with
     * each word taken as unsigned.
     */
    private long unpack(int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) value |= (energy[offset + i] & 0xFFFFL) << 16 * i;
        return value;
    }

    private void syncFlags() {
        if (display == null) return;
        // Flags are rebuilt from scratch on each call, so bit 4 below is set again only while
        // stacks remain enabled.
        flags.set((display.formed() ? 1 : 0) | (display.projectionEnabled() ? 2 : 0));
        dismantle.set(display.dismantleClicks());
        if (upgrade) {
            var hub = display.energyController();
            if (hub != null && hub.energyStacksEnabled()) flags.set(flags.get() | 4);
            for (EnergyHubGenerators family : EnergyHubGenerators.ALL) {
                int index = family.ordinal();
                int status = hub == null ? 0 : hub.generator().status(family);
                // Status 2 is shown only in the feeding view; a family whose toggle just
                // reported something is highlighted with it for a second.
                if (mode() != FEEDING && status == 2) status = 0;
                // The highlight lasts 20 game ticks from the toggle, one second at the normal tick
                // rate.
                if (mode() == FEEDING && index == highlighted
                        && display.getLevel().getGameTime() < highlightedUntil) {
                    status = 2;
                }
                // The assembly bit comes from the display's assembly bitmask, where each family
                // ordinal has its own bit.
                generators[3 + index] = status
                        | ((display.energyAssemblies() & 1 << index) != 0 ? 8 : 0);
            }
            // Dyson words are refreshed only while a matching receiver sits in its slot or the
            // receiver family has available models; otherwise they keep their earlier values.
            if (EnergyHubGenerators.DYSON_RECEIVER.match(
                    generatorStack(EnergyHubGenerators.DYSON_RECEIVER.ordinal())) != null
                    || !EnergyHubGenerators.DYSON_RECEIVER.available().isEmpty()) {
                var limits = EnergyHubDyson.limits();
                var wallet = hub == null ? null : hub.energyWallet();
                // Without a wallet, sails, output and launch batches read as 0, while the maximum
                // still comes from the limits.
                syncDysonValue(0, 2, wallet == null ? 0 : wallet.dyson().sails(limits));
                syncDysonValue(2, 2, limits.maxSails());
                syncDysonValue(4, 4, wallet == null ? 0 : wallet.dyson().output(limits));
                syncDysonValue(8, 2, wallet == null ? 0 : wallet.dyson().lastLaunchBatches());
            }
        } else {
            for (int i = 0; i < 4; i++) {
                // Splits the 64-bit balance and capacity into four 16-bit words each, in the order
                // unpack expects.
                energy[i] = (int) (display.energyBalance() >>> 16 * i) & 0xffff;
                energy[4 + i] = (int) (display.energyCapacity() >>> 16 * i) & 0xffff;
            }
            for (int i = 0; i < 3; i++) energy[8 + i] = display.energyStat(i);
        }
    }

    @Override
    public void broadcastChanges() {
        // Values are recomputed before the superclass compares and sends changed data slots.
        syncFlags();
        // In the feeding view, the latest family's notices are pushed whenever they change, so the
        // text follows the fuel state without a click.
        if (upgrade && display != null && mode() == FEEDING && latest() >= 0) {
            var hub = display.energyController();
            if (hub != null) {
                var next = hub.generator().notices(EnergyHubGenerators.ALL.get(latest()));
                if (!next.equals(shownFuel)) {
                    shownFuel = next;
                    send(next, false);
                }
            }
        }
        super.broadcastChanges();
    }

    private static net.minecraft.network.chat.MutableComponent text(String key, Object... args) {
        return Component.translatable("gui.ae2mm.energy_hub.cards." + key, args);
    }

    private void send(List<Component> lines, boolean timed) {
        // On the server the feedback is sent in a packet tagged with this container id; otherwise
        // it is stored locally for messages().
        if (viewer instanceof ServerPlayer player) PacketDistributor.sendToPlayer(player,
                new EnergyHubCardFeedback(containerId, lines, timed));
        else receive(lines, timed);
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a block entity the menu is the client copy and stays valid on the client. On the
        // server it needs access and the matching role, and the controller screen also needs
        // energy-management permission and a structure that may form.
        if (display == null) return player.level().isClientSide;
        return display.canAccess(player) && (upgrade
                ? display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_UPGRADE
                : display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER
                && display.mayManageEnergy(player) && EnergyHubOperations.mayForm(display));
    }

    @Override
    public boolean clickMenuButton(Player player, int action) {
        // Rejects the click unless this is the player's open server-side menu, the player can
        // still use it and interact at the block, and the cursor holds nothing.
        if (display == null || player.containerMenu != this
                || !(player.level() instanceof ServerLevel level) || !stillValid(player)
                || !getCarried().isEmpty() || !level.mayInteract(player, display.getBlockPos())) return false;
        if (upgrade) {
            // Both decodings are computed up front; each is -1 unless the code falls in its range.
            int selectedGenerator = generatorIndex(action, false);
            int installedGenerator = generatorIndex(action, true);
            // Opening the cards menu replaces this one, so the method returns before the final
            // broadcast.
            if (action == CARDS) {
                player.openMenu(new SimpleMenuProvider((id, inv, menuPlayer) ->
                        new EnergyHubCardMenu(id, inv, display), display.getDisplayName()));
                return true;
            }
            // Pressing the active view's button returns to NORMAL. Any view switch clears the
            // selection, the highlight, the latest family and both selection words, and blanks the
            // feedback.
            if (action == VIEW || action == PASSIVE) {
                int next = action == VIEW ? CATALOG : FEEDING;
                generators[0] = mode() == next ? NORMAL : next;
                selection.clear();
                shownFuel = List.of();
                highlighted = -1;
                generators[1] = generators[2] = generators[UPPER_SELECTION] = 0;
                send(List.of(), false);
            } else if (action == ORDER && mode() == CATALOG) orderMachines(player);
            else if (selectedGenerator >= 0 && mode() != NORMAL) {
                EnergyHubGenerators family = EnergyHubGenerators.ALL.get(selectedGenerator);
                if (family.available().isEmpty()) return false;
                int index = family.ordinal();
                // Feeding applies only to families with a fuel-using model, and only for players
                // allowed to build with a formed controller.
                if (mode() == FEEDING) {
                    if (!player.getAbilities().mayBuild || family.available().stream()
                            .noneMatch(EnergyHubGenerators.Model::usesFuel)) return false;
                    var hub = display.energyController();
                    if (hub == null || !hub.formed()) return false;
                    if (index == highlighted) highlighted = -1;
                    // Clicking the latest family while it is not feeding only dismisses its
                    // notices instead of toggling feeding on.
                    if (latest() == index && !hub.generator().feeding(family)) {
                        shownFuel = List.of();
                        generators[2] = 0;
                        send(List.of(), false);
                        broadcastChanges();
                        return true;
                    }
                    // The toggle's result lines become both the feedback and the notices baseline,
                    // so broadcastChanges does not resend them.
                    var lines = hub.generator().toggle(family,
                            display.energyUpgradeItems(), hub.energyOrderGrid(),
                            hub.energyOrders(), hub.energyWallet(), hub.energyStacksEnabled(),
                            display.energyAssemblies());
                    if (!lines.isEmpty()) {
                        highlighted = index;
                        highlightedUntil = level.getGameTime() + 20L;
                    }
                    send(lines, false);
                    shownFuel = lines;
                    // The family stays latest unless it ended up not feeding with nothing to
                    // report.
                    generators[2] = !hub.generator().feeding(family) && lines.isEmpty()
                            ? 0 : index + 1;
                } else {
                    // Catalog view: flips the family's bit and keeps the deque in pick order, so
                    // latest is the most recent family still selected. Picking 5 then 9 and then
                    // deselecting 9 leaves 5 as latest.
                    generators[selectionWord(index)] ^= 1 << index % 16;
                    if (selected(index)) selection.addLast(index);
                    else selection.removeLastOccurrence(index);
                    generators[2] = selection.isEmpty() ? 0 : selection.getLast() + 1;
                    send(List.of(), false);
                }
            } else if (installedGenerator < 0 || mode() != CATALOG
                    || !player.getAbilities().mayBuild) return false;
            else {
                installMachine(player, EnergyHubGenerators.ALL.get(installedGenerator));
            }
            // Ordering can open a crafting screen, so the broadcast is skipped once this menu is
            // no longer the player's open menu.
            if (player.containerMenu == this) broadcastChanges();
            return true;
        }
        // Controller screen: placing needs an unformed structure and dismantling needs a formed
        // one, and both are limited to players allowed to build.
        if (action == PROJECT) display.toggleProjection(player.getUUID());
        else if (action == PLACE && !display.formed() && player.getAbilities().mayBuild) {
            EnergyHubOperations.place(display, player);
        } else if (action == DISMANTLE && display.formed() && player.getAbilities().mayBuild) {
            display.recordDismantle(player, true);
        } else return false;
        broadcastChanges();
        return true;
    }

    /**
     * An empty slot may take any available model, tried from the end of the available list; a
     * filled slot is locked to the model it already holds, or to none if nothing matches.
     */
    private List<EnergyHubGenerators.Model> eligible(EnergyHubGenerators family, ItemStack current) {
        if (current.isEmpty()) return family.available().reversed();
        var locked = family.match(current);
        return locked == null ? List.of() : List.of(locked);
    }

    /**
     * Buys machines to fill the family's slot up to its limit, paying from the order grid's
     * storage and from the player's inventory.
     */
    private void installMachine(Player player, EnergyHubGenerators family) {
        Slot slot = generatorSlot(family.ordinal());
        ItemStack current = slot.getItem().copy();
        // Example: a limit of 64 with 10 installed gives room 54; a full slot returns without
        // feedback.
        int room = machineLimit(family.ordinal()) - current.getCount();
        if (room <= 0) return;
        var hub = display.energyController();
        var grid = hub == null ? null : hub.energyOrderGrid();
        var storage = grid == null ? null
                : grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        var materials = new FactoryUpgrades.MaterialSources(
                storage, player.getInventory(), source);
        // An assembled family is installed once as a whole, only into an empty slot, and each
        // missing ingredient is reported with its amount.
        if (family.assembled()) {
            var bill = family.assemblyBill();
            if (assemblyInstalled(family.ordinal()) || bill.isEmpty() || !current.isEmpty()) return;
            var funding = materials.fund(bill);
            if (!funding.missing().isEmpty()) {
                send(funding.missing().entrySet().stream().<Component>map(entry -> text("missing",
                        entry.getKey().getDisplayName(), entry.getValue())).toList(), false);
                return;
            }
            boolean installed = FactoryOperations.placeFunded(player, storage, source, funding,
                    () -> display.installEnergyAssembly(family));
            send(installed ? List.of() : List.of(text("failed")), false);
            return;
        }
        // Each model is quoted for the full room; the first model that yields anything is bought,
        // and later models are not tried.
        for (var model : eligible(family, current)) {
            var key = AEItemKey.of(model.item());
            var quote = materials.fund(Map.of(key, (long) room));
            var network = new java.util.LinkedHashMap<AEItemKey, Long>();
            var personal = new ArrayList<FactoryUpgrades.PlayerTake>();
            // Only sources matching one item and component set are kept, with the first found
            // fixing the sample, so mixed variants never enter the slot. With 10 installed, 40
            // from the network and 14 from the player, the slot becomes 64.
            ItemStack sample = current;
            for (var entry : quote.network().entrySet()) {
                ItemStack stack = entry.getKey().getReadOnlyStack();
                if (!sample.isEmpty() && !ItemStack.isSameItemSameComponents(sample, stack)) continue;
                if (sample.isEmpty()) sample = stack.copyWithCount(1);
                network.put(entry.getKey(), entry.getValue());
            }
            for (var take : quote.player()) {
                if (!sample.isEmpty()
                        && !ItemStack.isSameItemSameComponents(sample, take.stack())) continue;
                if (sample.isEmpty()) sample = take.stack().copyWithCount(1);
                personal.add(take);
            }
            long paid = network.values().stream().mapToLong(Long::longValue).sum()
                    + personal.stream().mapToLong(take -> take.stack().getCount()).sum();
            // Nothing usable came from this model, so the next one is tried.
            if (paid == 0) continue;
            ItemStack stack = sample.copyWithCount(current.getCount() + (int) paid);
            var funding = new FactoryUpgrades.Funding(network, personal, Map.of());
            // The placement callback returns false if the slot changed since it was copied, so the
            // new stack is never written over a different one.
            boolean installed = FactoryOperations.placeFunded(player, storage, source, funding, () -> {
                if (!ItemStack.matches(current, slot.getItem())) return false;
                slot.set(stack);
                return true;
            });
            send(installed ? List.of() : List.of(text("failed")), false);
            return;
        }
        // Reached when the family has no eligible model or every quote came back empty.
        send(List.of(Component.translatable("gui.ae2mm.energy_hub.gen.no_machines")), false);
    }

    /**
     * Turns the catalog selection into a crafting order for whatever the storage and the player's
     * inventory cannot already cover.
     */
    private void orderMachines(Player player) {
        var hub = display.energyController();
        var grid = hub == null ? null : hub.energyOrderGrid();
        if (grid == null) {
            send(List.of(text("inactive")), false);
            return;
        }
        if (selection.isEmpty() || !player.getAbilities().mayBuild) return;
        var storage = grid.getStorageService().getInventory();
        var source = IActionSource.ofPlayer(player);
        var materials = new FactoryUpgrades.MaterialSources(
                storage, player.getInventory(), source);
        var required = new java.util.LinkedHashMap<AEItemKey, Long>();
        var assemblies = new java.util.LinkedHashMap<AEItemKey, Long>();
        var missing = new ArrayList<Component>();
        // Families are walked in list order, not pick order; bills for selected assemblies not yet
        // installed are pooled and checked together after the loop.
        for (var family : EnergyHubGenerators.ALL) {
            if (!selected(family.ordinal())) continue;
            if (family.assembled()) {
                if (!assemblyInstalled(family.ordinal())) family.assemblyBill()
                        .forEach((key, amount) -> assemblies.merge(key, amount, Long::sum));
                continue;
            }
            var current = generatorStack(family.ordinal());
            long remaining = machineLimit(family.ordinal()) - current.getCount();
            if (remaining <= 0) continue;
            var eligible = eligible(family, current);
            boolean resolved = false;
            // A model with no shortage means nothing is needed; otherwise the first craftable
            // model has its shortage ordered, and a model that is short and not craftable falls
            // through to the next.
            for (var model : eligible) {
                var key = AEItemKey.of(model.item());
                long shortage = materials.fund(Map.of(key, remaining))
                        .missing().getOrDefault(key, 0L);
                if (shortage == 0) {
                    resolved = true;
                    break;
                }
                if (grid.getCraftingService().isCraftable(key)) {
                    required.put(key, shortage);
                    resolved = true;
                    break;
                }
            }
            // A family with models but no way to cover it is reported under its first eligible
            // model's name.
            if (!resolved && !eligible.isEmpty()) missing.add(text("pattern",
                    eligible.getFirst().item().getDescription()));
        }
        // Each pooled assembly ingredient still missing is ordered if craftable, or else reported
        // as lacking a pattern.
        materials.fund(assemblies).missing().forEach((key, amount) -> {
            if (grid.getCraftingService().isCraftable(key)) required.merge(key, amount, Long::sum);
            else missing.add(text("pattern", key.getDisplayName()));
        });
        // Any item that cannot be resolved cancels the whole order, and nothing is requested.
        if (!missing.isEmpty()) {
            send(missing, false);
            return;
        }
        if (required.isEmpty()) {
            send(List.of(text("enough")), false);
            return;
        }
        // A failure message is sent if the crafting screen cannot open for this player.
        if (!(player instanceof ServerPlayer serverPlayer)
                || !EnergyHubCrafting.open(display, serverPlayer, required, false)) {
            send(List.of(text("failed")), false);
        }
    }

    @Override
    public void clicked(int index, int button, ClickType type, Player player) {
        // Oversized installed stacks only swap into an empty hotbar or offhand slot and
        // cannot be picked up while holding a different item.
        if (upgrade && index >= 0 && index < 36) {
            Slot slot = getSlot(index);
            if (!slot.isActive()) return;
            ItemStack installed = slot.getItem();
            if (!installed.isEmpty() && installed.getCount() > installed.getMaxStackSize()) {
                if (type == ClickType.SWAP) {
                    // SWAP buttons 0 to 8 are hotbar keys and 40 is the offhand. One normal stack
                    // moves out, so 200 items with a stack size of 64 leave 136 behind.
                    if ((button >= 0 && button < 9 || button == 40)
                            && player.getInventory().getItem(button).isEmpty()) {
                        ItemStack removed = slot.safeTake(
                                installed.getMaxStackSize(), installed.getMaxStackSize(), player);
                        if (!removed.isEmpty()) player.getInventory().setItem(button, removed);
                    }
                    return;
                }
                if (type == ClickType.PICKUP && !getCarried().isEmpty()
                        && !ItemStack.isSameItemSameComponents(installed, getCarried())) return;
            }
        }
        // All other clicks, including picking up with the same item, use the vanilla handling
        // under the slot limits above.
        super.clicked(index, button, type, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click sends storage items to the player's inventory. In NORMAL view it sends
        // player items to the matching family slot; otherwise it moves them between the main rows
        // and the hotbar.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = getSlot(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player))
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Player slots start after the 36 storage slots on the upgrade screen.
        int start = upgrade ? 36 : 0;
        int hotbar = start + 27;
        int end = hotbar + 9;
        boolean moved;
        if (index < start) {
            moved = false;
            // Oversized stacks move in portions of the item's stack size, filling from the hotbar
            // end. 150 items with a stack size of 64 move as 64, 64 and 22, and the loop stops
            // once a portion moves nothing.
            while (!stack.isEmpty()) {
                ItemStack part = stack.copyWithCount(
                        Math.min(stack.getCount(), stack.getMaxStackSize()));
                int count = part.getCount();
                if (!moveItemStackTo(part, start, end, true)) break;
                stack.shrink(count - part.getCount());
                moved = true;
            }
        } else {
            moved = false;
            // The first non-assembled family matching the item wins; safeInsert keeps to the
            // family limit and shrinks the stack in place.
            if (upgrade && mode() == NORMAL) {
                var family = EnergyHubGenerators.ALL.stream()
                        .filter(f -> !f.assembled() && f.match(stack) != null).findFirst();
                if (family.isPresent()) {
                    int target = generatorSlots[family.get().ordinal()];
                    int before = stack.getCount();
                    getSlot(target).safeInsert(stack, before);
                    moved = stack.getCount() < before;
                }
            }
            if (!moved) {
                // Fallback: items in the main rows go to the hotbar, and hotbar items go to the
                // main rows.
                moved = index < hotbar
                        ? moveItemStackTo(stack, hotbar, end, false)
                        : moveItemStackTo(stack, start, hotbar, false);
            }
        }
        if (!moved) return ItemStack.EMPTY;
        // Both paths reach the slot's setChanged, where an emptied family slot clears its feeding.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, stack);
        // Returns the stack as it was before the move, or EMPTY above when nothing moved.
        return original;
    }
}
