/*
 * Drives the screen of an adaptive compact factory on both server and client, building every
 * layout's slots at once and letting FactorySlot.isActive show only those that match the machine's
 * current kind. Several layouts reuse the same machine container indices (0 for the first input, 9
 * for output, 11 for the matrix), so quickMoveStack and fakeOutputSlot pick targets by menu index
 * or by active state rather than by container index. Settings, Tesla telemetry and catalyzer flags
 * travel to the client through three ContainerData blocks registered as data slots. Buttons arrive
 * through clickMenuButton, which changes state on the server and then calls broadcastChanges so
 * the refreshed values are sent at once.
 */
package com.zendetor;

import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.adaptive.CatalyzerSelectionPacket;
import com.zendetor.adaptive.CrystalCatalyzerRecipes;
import com.zendetor.adaptive.FakeRecipes;
import com.zendetor.adaptive.ResearchNoteDecoder;
import com.zendetor.adaptive.TeslaCoilNative;
import com.zendetor.processing.AltarTransfers;
import com.zendetor.production.MultiplicationMenus;
import com.zendetor.production.MultiplicationSlot;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AdaptiveCompactFactoryMenu extends AbstractContainerMenu {
    /**
     * Advancement awarded by clicked when a click leaves exactly eight adaptive compact factories
     * in the machine slot.
     */
    private static final ResourceLocation OH_SO_COMPACT = ResourceLocation.parse("ae2mm:oh_so_compact");
    /**
     * Button ids handled by clickMenuButton; CATALYZER_CHOICE is a base, so id 258 selects choice
     * index 2.
     */
    public static final int MAIN_PAGE = 100;
    public static final int CONFIG_PAGE = 101;
    public static final int DECRYPT = 140;
    public static final int TESLA_AUTO_PULL = 141;
    public static final int CATALYZER_MODE = 142;
    public static final int CATALYZER_OPEN = 143;
    public static final int CATALYZER_CLOSE = 144;
    public static final int CATALYZER_DIRECT = 145;
    public static final int CATALYZER_CHOICE = 256;
    /**
     * Exposed so screens can read the block entity directly.
     */
    public final AdaptiveCompactFactoryBlockEntity machine;
    private final Player viewer;
    private final ContainerData data;
    /**
     * Twelve words hold three longs of four 16-bit words each: high voltage at 0, extreme high
     * voltage at 4, stored FE at 8.
     */
    private final ContainerData teslaData = new SimpleContainerData(12);
    /**
     * Word 0 is a bit set (1 dust mode, 2 direct mode, 4 a selection exists, 8 selector open);
     * word 1 is the selected choice index plus one, with 0 meaning none.
     */
    private final ContainerData catalyzerData = new SimpleContainerData(2);
    /**
     * Filled on the server when the selector opens and on the client by receiveCatalyzerChoices,
     * so both sides index the same list.
     */
    private List<ItemStack> catalyzerChoices = List.of();
    /**
     * Only the server writes this; the client reads bit 8 of catalyzerData instead.
     */
    private boolean selectorOpen;
    private final boolean clientSide;
    private boolean configurationOpen;
    /**
     * Menu indices of layout-specific slots, recorded while adding them so quickMoveStack can
     * target them directly.
     */
    private final int teslaInputSlot;
    private final int teslaMatrixSlot;
    private final int simulationInputStart;
    private final int simulationMatrixSlot;
    private final int catalyzerInputSlot;
    private final int catalyzerMatrixSlot;
    public final int playerStart;
    /**
     * Number of 16-bit words used to carry one long through the data slots.
     */
    private static final int LONG_WORDS = 4;
    private static final int TESLA_HIGH_VOLTAGE = 0;
    private static final int TESLA_EXTREME_HIGH_VOLTAGE = TESLA_HIGH_VOLTAGE + LONG_WORDS;
    private static final int TESLA_STORED_FE = TESLA_EXTREME_HIGH_VOLTAGE + LONG_WORDS;
    /**
     * playerStart to playerEnd spans the 27 main and 9 hotbar slots; upgradeStart begins right
     * after, at the same index.
     */
    public final int playerEnd;
    public final int hotbarStart;
    public final int upgradeStart;

    /**
     * The machine slot must be added first: quickMoveStack and clicked treat menu index 0 as the
     * machine slot and slots.getFirst() as its target.
     */
    public AdaptiveCompactFactoryMenu(int id, Inventory inv, AdaptiveCompactFactoryBlockEntity machine) {
        super(ModMenus.AE_ADAPTIVE_COMPACT_FACTORY.get(), id);
        this.machine = machine;
        viewer = inv.player;
        clientSide = inv.player.level().isClientSide;
        // On the server the menu writes straight into the machine's own settings object, so button
        // changes reach the block entity; the client gets a blank store of the same size that sync
        // fills in.
        data = clientSide ? new SimpleContainerData(machine.getSettings().getCount()) : machine.getSettings();
        // Filled before the data slots are registered so the first sync already carries current
        // telemetry.
        refreshTeslaTelemetry();
        addDataSlots(data);
        addDataSlots(teslaData);
        addDataSlots(catalyzerData);
        refreshCatalyzerSettings();
        // Machine slot, container index 10; it shows for every kind because its variant is null.
        addSlot(new FactorySlot(machine, 10, 151, 7, null) {
            @Override public boolean mayPickup(Player player) {
                return isActive() && player != null && machine.canRemoveMachine(player);
            }

            @Override public boolean mayPlace(ItemStack stack) {
                // While the machine is locked, only more of the exact item already present can be
                // added.
                return isActive() && AdaptiveCompactFactoryBlockEntity.acceptsMachine(stack) && (!machineLocked() || ItemStack.isSameItemSameComponents(getItem(), stack));
            }

            @Override public int getMaxStackSize() {
                // An empty slot reports 8 because there is no item yet for machineLimit to judge.
                return hasItem() ? AdaptiveCompactFactoryBlockEntity.machineLimit(getItem()) : 8;
            }

            @Override public int getMaxStackSize(ItemStack stack) {
                return AdaptiveCompactFactoryBlockEntity.machineLimit(stack);
            }

            @Override public java.util.Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
                // Taking the machine first asks the block entity to evacuate its contents; if that
                // fails nothing is removed.
                if (!mayPickup(player) || !machine.evacuateForMachineRemoval(player)) return java.util.Optional.empty();
                return super.tryRemove(count, decrement, player);
            }
        });
        // One slot group per kind that is its own layout; kinds that share a layout reuse that
        // group, since isActive compares kind().layout() with the slot's variant. Tesla,
        // simulation, catalyzer and self kinds get their own slots further down.
        for (var kind : AdaptiveKind.values()) if (kind != AdaptiveKind.NONE && kind != AdaptiveKind.TESLA && kind != AdaptiveKind.SIMULATION && !kind.isCatalyzer() && !kind.isSelf() && kind.layout() == kind) {
            // Inputs map to container indices 0 upward; the output below uses index 9.
            for (int i = 0; i < kind.inputs; i++) addSlot(new FactorySlot(machine, i, kind.inputX(i), kind.inputY(i), kind));
            if (kind != AdaptiveKind.TESLA) addSlot(new FactorySlot(machine, 9, kind.outputX + 1, 49, kind) {
                @Override public boolean mayPlace(ItemStack stack) {
                    // Players may place into the output only on fake kinds, and only items
                    // FakeRecipes counts as outputs for the machine's fake tier.
                    return isActive() && machine.kind().isFake() && FakeRecipes.isOutput(machine.getLevel(), machine.kind().fakeTier(), stack);
                }

                /** Fake outputs are limited to ordinary stack sizes. */
                @Override
                public int getMaxStackSize() {
                    return machine.kind().isFake() ? 64 : super.getMaxStackSize();
                }

                @Override
                public int getMaxStackSize(ItemStack stack) {
                    return machine.kind().isFake() ? Math.min(64, stack.getMaxStackSize()) : super.getMaxStackSize(stack);
                }
            });
        }
        // The overload matrix slot is added last before the player inventory, which is why
        // quickMoveStack finds it at playerStart - 1.
        addSlot(matrixSlot(98, 67, AdaptiveKind.OVERLOAD));
        playerStart = slots.size();
        // Container index col + row * 9 + 9 covers main inventory indices 9 to 35; the hotbar
        // below uses 0 to 8.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new FactorySlot(inv, col + row * 9 + 9, 8 + col * 18, 100 + row * 18, null));
        hotbarStart = slots.size();
        for (int col = 0; col < 9; col++) addSlot(new FactorySlot(inv, col, 8 + col * 18, 158, null));
        playerEnd = slots.size();
        upgradeStart = slots.size();
        // Four card slots at container indices 12 to 15, each holding a single item.
        for (int i = 0; i < 4; i++) addSlot(new FactorySlot(machine, 12 + i, 180, 5 + i * 18, null) {
            @Override public boolean mayPlace(ItemStack stack) { return isActive() && AdaptiveCompactFactoryBlockEntity.card(stack) > 0; }
            @Override public int getMaxStackSize() { return 1; }
            @Override public int getMaxStackSize(ItemStack stack) {
                return 1;
            }
        });
        // Added only when the multiplication upgrade is enabled, and hidden while the
        // configuration page is open.
        if (MultiplicationUpgrade.enabled()) addSlot(new MultiplicationSlot(machine, 180, 77, () -> !configurationOpen));
        teslaInputSlot = slots.size();
        // Tesla reuses container index 0 for input and index 11 for its matrix, at its own screen
        // positions.
        addSlot(new FactorySlot(machine, 0, 80, 42, AdaptiveKind.TESLA));
        teslaMatrixSlot = slots.size();
        addSlot(matrixSlot(80, 67, AdaptiveKind.TESLA));
        var simulation = AdaptiveKind.SIMULATION;
        simulationInputStart = slots.size();
        for (int i = 0; i < simulation.inputs; i++) addSlot(new FactorySlot(machine, i, simulation.inputX(i), simulation.inputY(i), simulation));
        // Simulation output can only be taken from, never placed into.
        addSlot(new FactorySlot(machine, 9, simulation.outputX + 1, 49, simulation) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        simulationMatrixSlot = slots.size();
        addSlot(matrixSlot(80, 67, simulation));
        AdaptiveKind catalyzer = AdaptiveKind.CATALYZER;
        catalyzerInputSlot = slots.size();
        // Placement rules for the catalyzer input are left to the block entity's canPlaceItem for
        // slot 0.
        addSlot(new FactorySlot(machine, 0, 64, 26, catalyzer) {
            @Override public boolean mayPlace(ItemStack stack) { return isActive() && machine.canPlaceItem(0, stack); }
        });
        addSlot(new FactorySlot(machine, 9, 112, 26, catalyzer) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        catalyzerMatrixSlot = slots.size();
        addSlot(matrixSlot(88, 55, catalyzer));
        // Paired with stopOpen in removed.
        machine.startOpen(inv.player);
    }

    /**
     * Builds a matrix slot on container index 11; while the matrix is locked it can be neither
     * taken nor placed, and only the overload variant holds up to 32.
     */
    private Slot matrixSlot(int x, int y, AdaptiveKind variant) {
        return new FactorySlot(machine, 11, x, y, variant) {
            @Override public boolean mayPickup(Player player) { return isActive() && !matrixLocked(); }
            @Override public boolean mayPlace(ItemStack stack) { return isActive() && !matrixLocked() && AdaptiveCompactFactoryBlockEntity.matrix(stack); }
            @Override public int getMaxStackSize() {
                return variant == AdaptiveKind.OVERLOAD ? 32 : 1;
            }
            @Override public int getMaxStackSize(ItemStack stack) {
                return getMaxStackSize();
            }
        };
    }
    /**
     * Slot that hides itself while the configuration page or the catalyzer selector is open; slots
     * with a variant also hide for fusion kinds and whenever the machine's layout differs from
     * that variant.
     */
    private class FactorySlot extends Slot {
        private final AdaptiveKind variant;
        FactorySlot(Container c, int i, int x, int y, AdaptiveKind variant) { super(c, i, x, y); this.variant = variant; }
        @Override public boolean isActive() {
            return !configurationOpen && !catalyzerSelectorOpen() && (variant == null || !kind().isFusion() && kind().layout() == variant);
        }

        @Override public boolean mayPickup(Player player) { return isActive(); }
        @Override public boolean mayPlace(ItemStack stack) { return isActive() && super.mayPlace(stack); }
        @Override public int getMaxStackSize() {
            // Machine slots allow large counts, with the per-item limit coming from slotLimit;
            // player slots keep the ordinary 64.
            return container == machine ? 131072
                    : 64;
        }
        @Override public int getMaxStackSize(ItemStack stack) {
            return container == machine ? machine.slotLimit(getContainerSlot(), stack) : stack.getMaxStackSize();
        }
        /** Refuses insertion into slots that are already at their limit. */
        @Override public ItemStack safeInsert(ItemStack stack, int amount) {
            // Returns the stack untouched for a non-positive amount or when the slot already holds
            // its per-item limit.
            if (amount <= 0 || !getItem().isEmpty() && getItem().getCount() >= getMaxStackSize(stack)) return stack;
            return super.safeInsert(stack, amount);
        }

        @Override public ItemStack remove(int amount) {
            // Caps one removal at the item's ordinary stack size, so a machine slot holding 1000
            // cobblestone gives up 64 at a time.
            return super.remove(Math.min(amount, getItem().getMaxStackSize()));
        }

        /** Takes at most one ordinary item stack at a time. */
        @Override public java.util.Optional<ItemStack> tryRemove(int count, int decrement, Player player) {
            // Count and decrement are both bounded by the ordinary stack size before removing.
            if (!mayPickup(player) || count <= 0 || decrement <= 0) return java.util.Optional.empty();
            var removed = remove(Math.min(count, Math.min(decrement, getItem().getMaxStackSize())));
            if (removed.isEmpty()) return java.util.Optional.empty();
            // When the slot is emptied, setByPlayer records the change with the removed stack as
            // the previous contents.
            if (!hasItem()) setByPlayer(ItemStack.EMPTY, removed);
            return java.util.Optional.of(removed);
        }
    }
    /**
     * Settings word layout read below: 0 auto-export, 1 output side mask, 2 progress, 3 progress
     * maximum, 4 machine lock, 6 research ticks, 7 research running, 8 network online, 9 Tesla
     * auto-pull, 10 matrix lock.
     */
    public AdaptiveKind kind() { return machine.kind(); }
    public boolean researchMode() { return machine.research().valid(); }
    /**
     * Clamped so a stray synced value never exceeds the decoder's duration or drops below zero.
     */
    public int researchTicks() { return Math.clamp(data.get(6), 0, ResearchNoteDecoder.DURATION); }
    public boolean researchRunning() { return data.get(7) != 0; }
    /**
     * Decryption needs a valid research note, an idle decoder, unfinished progress and an online
     * network.
     */
    public boolean canDecrypt() { return researchMode() && !researchRunning() && researchTicks() < ResearchNoteDecoder.DURATION && networkOnline(); }
    public boolean researchComplete() { return researchMode() && researchTicks() == ResearchNoteDecoder.DURATION; }
    /**
     * The revealed materials grow with the synced tick count.
     */
    public List<ItemStack> researchMaterials() { return machine.research().revealed(researchTicks()); }
    public boolean machineLocked() { return data.get(4) != 0; }
    /** Only OVERLOAD can lock its matrix slot. */
    public boolean matrixLocked() { return kind() == AdaptiveKind.OVERLOAD && data.get(10) != 0; }
    public boolean supportsOutputConfiguration() { return kind() != AdaptiveKind.TESLA && !kind().isSelf(); }
    public boolean autoExport() { return data.get(0) != 0; }
    public boolean teslaAutoPull() { return data.get(9) != 0; }
    public boolean catalyzerDust() { return (catalyzerData.get(0) & 1) != 0; }
    public boolean catalyzerDirect() { return (catalyzerData.get(0) & 2) != 0; }
    public boolean catalyzerPassive() { return (catalyzerData.get(0) & 4) != 0; }
    /**
     * Reads the synced bit on the client and the live field on the server, and is always false for
     * non-catalyzer kinds.
     */
    public boolean catalyzerSelectorOpen() { return kind().isCatalyzer() && (clientSide ? (catalyzerData.get(0) & 8) != 0 : selectorOpen); }
    /**
     * Yields -1 when nothing is selected, because word 1 stores the index plus one.
     */
    public int catalyzerSelectedIndex() { return catalyzerData.get(1) - 1; }
    public List<ItemStack> catalyzerChoices() { return catalyzerChoices; }

    /** Stores the choices sent by the server; ignored on the server side. */
    public void receiveCatalyzerChoices(List<ItemStack> choices) {
        // A copy is kept so later changes to the caller's list do not alter the menu.
        if (clientSide) catalyzerChoices = List.copyOf(choices);
    }

    /**
     * Server-side: recomputes catalyzerData from the machine each broadcast. Example: dust mode
     * on, a selection present and the selector closed give 1 | 4 = 5 with index word 0; with the
     * selector open and the selection matching choices.get(2), the flags become 13 and the index
     * word 3.
     */
    private void refreshCatalyzerSettings() {
        if (clientSide) return;
        // Closes the selector once the machine is no longer a catalyzer kind.
        if (!kind().isCatalyzer()) selectorOpen = false;
        var selected = machine.catalyzerSelection();
        int selectedIndex = 0;
        if (selectorOpen && !selected.isEmpty()) {
            for (int i = 0; i < catalyzerChoices.size(); i++) {
                if (ItemStack.isSameItemSameComponents(selected, catalyzerChoices.get(i))) { selectedIndex = i + 1; break; }
            }
        }
        catalyzerData.set(0, (machine.catalyzerDust() ? 1 : 0) | (machine.catalyzerDirect() ? 2 : 0)
                | (selected.isEmpty() ? 0 : 4) | (selectorOpen ? 8 : 0));
        catalyzerData.set(1, selectedIndex);
    }

    /** Extreme mode needs a matrix in the Tesla matrix slot. */
    public boolean teslaExtremeMode() { return kind() == AdaptiveKind.TESLA && AdaptiveCompactFactoryBlockEntity.matrix(machine.getItem(11)); }
    public boolean networkOnline() { return data.get(8) != 0; }
    public long teslaHighVoltage() { return teslaLong(TESLA_HIGH_VOLTAGE); }
    public long teslaExtremeHighVoltage() { return teslaLong(TESLA_EXTREME_HIGH_VOLTAGE); }
    public long teslaStoredFe() { return teslaLong(TESLA_STORED_FE); }
    public int teslaDustCount() {
        var dust = machine.getItem(0);
        return TeslaCoilNative.isDust(dust) ? dust.getCount() : 0;
    }
    /**
     * Reassembles a long from four words, shifting them by 0, 16, 32 and 48 bits; the mask stops a
     * word that arrives as a negative number from spreading its sign into the higher bits.
     */
    private long teslaLong(int first) { long out = 0; for (int i = 0; i < LONG_WORDS; i++) out |= ((long) teslaData.get(first + i) & 0xFFFFL) << (i * 16); return out; }
    /**
     * Splits a long into four 16-bit words with an unsigned shift; 70000 becomes 0x1170, 0x0001,
     * 0, 0.
     */
    private void setTeslaLong(int first, long value) { for (int i = 0; i < LONG_WORDS; i++) teslaData.set(first + i, (int) (value >>> (i * 16)) & 0xFFFF); }
    /**
     * Server-side: copies live telemetry for Tesla kinds, and for other kinds zeroes the words
     * only when something is still nonzero, so idle menus do not rewrite them each tick.
     */
    private void refreshTeslaTelemetry() {
        if (clientSide) return;
        if (kind().isTesla()) {
            var telemetry = machine.teslaTelemetry();
            setTeslaLong(TESLA_HIGH_VOLTAGE, telemetry.highVoltage());
            setTeslaLong(TESLA_EXTREME_HIGH_VOLTAGE, telemetry.extremeHighVoltage());
            setTeslaLong(TESLA_STORED_FE, telemetry.storedFe());
        } else if (teslaLong(TESLA_HIGH_VOLTAGE) != 0 || teslaLong(TESLA_EXTREME_HIGH_VOLTAGE) != 0 || teslaLong(TESLA_STORED_FE) != 0) {
            for (int i = 0; i < teslaData.getCount(); i++) teslaData.set(i, 0);
        }
    }
    /**
     * Each output side owns one bit of settings word 1.
     */
    public boolean isOutputSideEnabled(InfusionOutputSide side) { return (data.get(1) & side.mask()) != 0; }
    public void setConfigurationOpen(boolean open) { configurationOpen = open; }
    /**
     * Ratio of words 2 and 3, so 30 of 120 gives 0.25; a zero maximum gives 0 instead of dividing
     * by zero.
     */
    public double progress() { return data.get(3) > 0 ? Math.clamp(data.get(2) / (double) data.get(3), 0.0, 1.0) : 0; }
    public FluidStack fluid(int tank) { return machine.tankContents(tank); }
    public int amount(int tank) { return fluid(tank).getAmount(); }
    public int capacity() { return machine.capacity(); }
    public boolean stillValid(Player player) { return machine.stillValid(player); }
    /**
     * Several slots map to container index 9, so the active one is the current layout's output;
     * returns null when none is active.
     */
    private Slot fakeOutputSlot() {
        return slots.stream().filter(slot -> slot.container == machine
                && slot.getContainerSlot() == 9 && slot.isActive()).findFirst().orElse(null);
    }

    /**
     * The configuration page closes whenever auto-export is off or the kind has no output
     * configuration; server data is refreshed before super sends it.
     */
    @Override public void broadcastChanges() { if (!autoExport() || !supportsOutputConfiguration()) configurationOpen = false;
        refreshTeslaTelemetry(); refreshCatalyzerSettings(); super.broadcastChanges();
        if (clientSide || !kind().isFusion() || !getCarried().isEmpty()) return;
        /* Fusion kinds hand the viewer over to the machine's own menu once the cursor is empty. */
        if (viewer instanceof ServerPlayer player && player.containerMenu == this && stillValid(player))
            machine.openMachineMenu(player);
    }

    /**
     * Runs only on the server, for a non-spectator whose open menu is this one; a false return
     * rejects the button.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (player.level().isClientSide || player.isSpectator() || player.containerMenu != this || !stillValid(player)) return false;
        // While the selector is open, only closing it or picking a choice is accepted; any other
        // id below CATALYZER_CHOICE falls into the choice branch and is refused.
        if (selectorOpen) {
            if (id == CATALYZER_CLOSE) selectorOpen = false;
            else {
                int index = id - CATALYZER_CHOICE;
                if (id < CATALYZER_CHOICE || index >= catalyzerChoices.size() || !kind().isCatalyzer()
                        || !getCarried().isEmpty()) return false;
                /* Revalidate against the live discovery set so a stale or malformed request cannot
                 * select an unknown item. */
                var stack = catalyzerChoices.get(index);
                if (!CrystalCatalyzerRecipes.known(player.level(), stack)) return false;
                // Picking the item that is already selected keeps the selector open; picking a
                // different one closes it.
                selectorOpen = ItemStack.isSameItemSameComponents(machine.catalyzerSelection(), stack);
                machine.selectCatalyzer(stack);
            }
        } else if (id == CATALYZER_MODE || id == CATALYZER_OPEN || id == CATALYZER_DIRECT) {
            /* Catalyzer controls are refused on the configuration page or while the cursor holds an item. */
            if (configurationOpen || !kind().isCatalyzer() || !getCarried().isEmpty()) return false;
            if (id == CATALYZER_MODE) machine.toggleCatalyzerMode();
            else if (id == CATALYZER_DIRECT) machine.toggleCatalyzerDirect();
            else {
                // The choice list goes to the client in a CatalyzerSelectionPacket; a list longer
                // than the packet allows is refused and the selector stays shut.
                if (!(player instanceof ServerPlayer serverPlayer)) return false;
                catalyzerChoices = CrystalCatalyzerRecipes.choices(player.level());
                if (catalyzerChoices.size() > CatalyzerSelectionPacket.MAX_CHOICES) return false;
                selectorOpen = true;
                PacketDistributor.sendToPlayer(serverPlayer, new CatalyzerSelectionPacket(containerId, catalyzerChoices));
            }
        } else if (id == MAIN_PAGE || id == CONFIG_PAGE) {
            // The configuration page opens only when auto-export is on and the kind supports
            // output configuration.
            if (id == CONFIG_PAGE && (!autoExport() || !supportsOutputConfiguration())) return false;
            configurationOpen = id == CONFIG_PAGE;
        } else if (id == 0) {
            if (!supportsOutputConfiguration()) return false;
            // Button 0 toggles auto-export; turning it off also closes the configuration page.
            data.set(0, autoExport() ? 0 : 1); if (!autoExport()) configurationOpen = false;
        } else if (id >= 1 && id <= 6) {
            if (!configurationOpen || !autoExport() || !supportsOutputConfiguration()) return false;
            // Buttons 1 to 6 flip one output side bit by XOR, so pressing one twice restores the
            // mask.
            data.set(1, data.get(1) ^ InfusionOutputSide.fromButtonId(id).mask());
        } else if (id == DECRYPT) {
            // Decryption also requires an empty cursor and the machine accepting startResearch.
            if (configurationOpen || !getCarried().isEmpty() || !machine.startResearch()) return false;
        } else if (id == TESLA_AUTO_PULL) {
            /* Auto-pull can only be toggled on the main page of a Tesla without a matrix. */
            if (configurationOpen || kind() != AdaptiveKind.TESLA || teslaExtremeMode() || !getCarried().isEmpty()) return false;
            data.set(9, teslaAutoPull() ? 0 : 1);
        } else if (id == 120) {
            // Button 120 empties one carried fluid container into the GUI tank.
            if (configurationOpen || capacity() == 0 || getCarried().isEmpty()) return false;
            // Only one item is processed, so a stack of four buckets pours a single bucket per
            // press.
            var one = getCarried().copyWithCount(1); var action = FluidUtil.tryEmptyContainer(one, machine.getGuiTank(), Integer.MAX_VALUE, player, true);
            if (!action.isSuccess()) return false;
            // For a single carried item the result replaces it; otherwise the stack shrinks by one
            // and the result goes to the inventory or is dropped at the player.
            if (getCarried().getCount() == 1) setCarried(action.getResult());
            else { getCarried().shrink(1); var left = action.getResult(); if (!player.getInventory().add(left)) player.drop(left, false); }
        } else if (id == 130 || id == 131) {
            /* Clears tank id - 130 to the network; the second tank only for kinds with a fluid output. */
            if (configurationOpen || !getCarried().isEmpty() || capacity() == 0
                    || (id == 131 && !kind().outputFluid())) return false;
            machine.clearTankToNetwork(id - 130);
        } else return false;
        // Sends the changed state right away instead of waiting for the next tick.
        broadcastChanges(); return true;
    }

    /**
     * Blocked while the configuration page or selector is open; the multiplication handler gets
     * first chance, and a non-null result means it handled the move.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (configurationOpen || catalyzerSelectorOpen()) return ItemStack.EMPTY;
        ItemStack multipliedMove = MultiplicationMenus.quickMove(this, player, index);
        if (multipliedMove != null) return multipliedMove;
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        var slot = slots.get(index);
        if (!slot.isActive() || !slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        // Shift-clicking the machine out needs, for fusion kinds, room to hold it after
        // evacuation, and in every case a successful evacuation.
        if (index == 0 && (kind().isFusion() && !machine.canFitFusionMachineAfterEvacuation(player)
                || !machine.evacuateForMachineRemoval(player))) return ItemStack.EMPTY;
        // The copy records the count before the move so the result can tell whether anything
        // moved.
        var stack = slot.getItem(); var before = stack.copy();
        if (index >= playerStart && index < playerEnd) {
            /* Shift-clicks from the player inventory go to the slots of the current layout. */
            if (AdaptiveCompactFactoryBlockEntity.acceptsMachine(stack))
                AltarTransfers.move(stack, java.util.List.of(slots.getFirst()));
            else if (AdaptiveCompactFactoryBlockEntity.card(stack) > 0)
                AltarTransfers.move(stack, slots.subList(upgradeStart, upgradeStart + 4));
            else if (AdaptiveCompactFactoryBlockEntity.matrix(stack) && (kind() == AdaptiveKind.OVERLOAD || kind() == AdaptiveKind.TESLA))
                AltarTransfers.move(stack, java.util.List.of(slots.get(kind() == AdaptiveKind.TESLA ? teslaMatrixSlot : playerStart - 1)));
            else if (kind().isFake() && FakeRecipes.isOutput(machine.getLevel(), kind().fakeTier(), stack)
                    /* With water in its tank and an empty output, REAL sends corrosion inputs to its inputs. */
                    && (kind() != AdaptiveKind.REAL || !machine.getItem(9).isEmpty()
                            || !machine.tankContents(0).is(Fluids.WATER)
                            || !FakeRecipes.isCorrosionInput(machine.getLevel(), stack))) {
                // If the fake output slot is missing or full, the item moves between the main
                // inventory and the hotbar.
                var fakeOutput = fakeOutputSlot();
                if (fakeOutput == null || !AltarTransfers.move(stack, java.util.List.of(fakeOutput)))
                    AltarTransfers.move(stack, index < hotbarStart ? slots.subList(hotbarStart, playerEnd) : slots.subList(playerStart, hotbarStart));
            }
            else if (kind() == AdaptiveKind.SIMULATION) {
                var targets = AdaptiveCompactFactoryBlockEntity.matrix(stack)
                        ? java.util.List.of(slots.get(simulationMatrixSlot))
                        : slots.subList(simulationInputStart, simulationInputStart + kind().inputs);
                if (!AltarTransfers.move(stack, targets))
                    AltarTransfers.move(stack, index < hotbarStart ? slots.subList(hotbarStart, playerEnd) : slots.subList(playerStart, hotbarStart));
            }
            /* Tesla items go to its single input, otherwise to the other inventory section. */
            else if (kind() == AdaptiveKind.TESLA) {
                if (!AltarTransfers.move(stack, java.util.List.of(slots.get(teslaInputSlot))))
                    AltarTransfers.move(stack, index < hotbarStart ? slots.subList(hotbarStart, playerEnd) : slots.subList(playerStart, hotbarStart));
            }
            else if (kind().isCatalyzer()) {
                var target = slots.get(AdaptiveCompactFactoryBlockEntity.matrix(stack) ? catalyzerMatrixSlot : catalyzerInputSlot);
                if (!AltarTransfers.move(stack, java.util.List.of(target)))
                    AltarTransfers.move(stack, index < hotbarStart ? slots.subList(hotbarStart, playerEnd) : slots.subList(playerStart, hotbarStart));
            }
            else if (!AltarTransfers.move(stack, slots.subList(1, playerStart - 1))) AltarTransfers.move(stack, index < hotbarStart ? slots.subList(hotbarStart, playerEnd) : slots.subList(playerStart, hotbarStart));
        } else AltarTransfers.move(stack, slots.subList(playerStart, playerEnd).reversed());
        // Returning EMPTY when nothing moved ends the repeated shift-click loop.
        if (stack.getCount() == before.getCount()) return ItemStack.EMPTY;
        // Returns the pre-move copy as the standard quick-move result.
        slot.setByPlayer(stack.isEmpty() ? ItemStack.EMPTY : stack); slot.onTake(player, stack); return before;
    }

    /**
     * Clicks are ignored while a page or the selector covers the slots, and on any slot hidden by
     * the current layout.
     */
    @Override public void clicked(int slot, int button, ClickType clickType, Player player) {
        if (configurationOpen || catalyzerSelectorOpen()) return;
        if (slot >= 0 && slot < slots.size() && !slots.get(slot).isActive()) return;
        if ((clickType == ClickType.SWAP || clickType == ClickType.CLONE) && slot >= 0 && slot < slots.size()) {
            var source = slots.get(slot); var current = source.getItem();
            // Cloning an oversized stack is refused outright.
            if (clickType == ClickType.CLONE && current.getCount() > current.getMaxStackSize()) return;
            // Stacks above their ordinary size cannot be swapped normally; button 0 to 8 names a
            // hotbar slot and SLOT_OFFHAND the offhand.
            if (current.getCount() > current.getMaxStackSize()) {
                /* An oversized stack only swaps one ordinary stack into an empty hotbar or offhand slot. */
                var target = button >= 0 && button < Inventory.SELECTION_SIZE ? player.getInventory().getItem(button)
                        : button == Inventory.SLOT_OFFHAND ? player.getInventory().getItem(Inventory.SLOT_OFFHAND) : ItemStack.EMPTY;
                if ((button >= 0 && button < Inventory.SELECTION_SIZE || button == Inventory.SLOT_OFFHAND)
                        && source.mayPickup(player) && target.isEmpty()) {
                    // Moves exactly one ordinary stack: 200 of a 64-stack item leaves 136 behind.
                    var moved = source.remove(current.getMaxStackSize());
                    player.getInventory().setItem(button, moved);
                    source.onTake(player, moved);
                }
                return;
            }
            /* Swapping out the machine first needs its contents evacuated. */
            if (slot == 0 && !machine.evacuateForMachineRemoval(player)) return;
        }
        /* Award the advancement when this click completes a full stack of factories in the machine slot. */
        boolean watchCompletion = player instanceof ServerPlayer && player.containerMenu == this
                && !player.isSpectator() && !hasFullSelfStack(machine.getItem(10));
        super.clicked(slot, button, clickType, player);
        if (watchCompletion && player instanceof ServerPlayer serverPlayer
                && hasFullSelfStack(machine.getItem(10))
                && serverPlayer.server.getAdvancements().get(OH_SO_COMPACT) != null)
            serverPlayer.getAdvancements().award(serverPlayer.server.getAdvancements().get(OH_SO_COMPACT), "fill_factory");
    }

    /** True for a full stack of eight adaptive compact factories. */
    static boolean hasFullSelfStack(ItemStack stack) {
        // Requires exactly eight of the adaptive compact factory item.
        return stack.getCount() == 8
                && stack.is(ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY_ITEM.get());
    }

    /**
     * Dragging skips hidden slots.
     */
    @Override public boolean canDragTo(Slot slot) { return slot.isActive() && super.canDragTo(slot); }

    @Override public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // Pick-all passes a null player, so the machine slot, which needs a player, never gives up
        // its machine to double-click collection.
        return slot.isActive() && slot.mayPickup(null) && super.canTakeItemForPickAll(carried, slot);
    }
    /**
     * Releases the machine's open count after the vanilla cleanup.
     */
    @Override public void removed(Player player) { super.removed(player); machine.stopOpen(player); }
}
