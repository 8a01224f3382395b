// Stand-in for AE2's CraftConfirmMenu: plans a crafting request for a host's grid and starts it when confirmed.
package appeng.menu.me.crafting;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.CalculationStrategy;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.ISubMenuHost;
import appeng.helpers.ICraftingGridMenu;
import appeng.menu.AEBaseMenu;
import appeng.menu.ISubMenu;
import appeng.menu.locator.MenuLocator;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class CraftConfirmMenu extends AEBaseMenu implements ISubMenu {
    public static final MenuType<CraftConfirmMenu> TYPE = Registry.register(BuiltInRegistries.MENU,
            ResourceLocation.fromNamespaceAndPath("ae2", "craftconfirm"),
            new MenuType<>(CraftConfirmMenu::new, FeatureFlags.DEFAULT_FLAGS));

    private final IActionHost host;
    private final Deque<ICraftingGridMenu.AutoCraftEntry> queue = new ArrayDeque<>();
    private ICraftingPlan plan;

    /** Client side: no host. */
    public CraftConfirmMenu(int id, Inventory playerInventory) {
        this(id, playerInventory, null);
    }

    public CraftConfirmMenu(int id, Inventory playerInventory, IActionHost host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
    }

    /** Opens the menu for the player and plans the first requested key. */
    public static void openWithCraftingList(IActionHost terminal, ServerPlayer player, MenuLocator locator,
            List<ICraftingGridMenu.AutoCraftEntry> stacksToCraft) {
        if (terminal == null || stacksToCraft == null || stacksToCraft.isEmpty()) return;
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.ae2.CraftingPlan");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inventory, Player menuPlayer) {
                CraftConfirmMenu menu = new CraftConfirmMenu(id, inventory, terminal);
                menu.queue.addAll(stacksToCraft);
                menu.planNext();
                return menu;
            }
        });
    }

    private IGrid grid() {
        IGridNode node = host == null ? null : host.getActionableNode();
        return node == null ? null : node.getGrid();
    }

    private IActionSource source() {
        return IActionSource.ofPlayer(getPlayerInventory().player, host);
    }

    /** Plans the next queued entry (amount = number of its slots); false when nothing is left. */
    public boolean planNext() {
        plan = null;
        IGrid grid = grid();
        while (grid != null && !queue.isEmpty()) {
            var entry = queue.poll();
            if (entry.what() == null || entry.slots().isEmpty()) continue;
            try {
                // The calculation is waited on with get(), so the plan is ready before this
                // returns; AE2's CraftConfirmMenu keeps the future and picks up the finished plan
                // later, in broadcastChanges.
                plan = grid.getCraftingService().beginCraftingCalculation(getPlayerInventory().player.level(),
                        this::source, entry.what(), entry.slots().size(), CalculationStrategy.REPORT_MISSING_ITEMS).get();
                return true;
            } catch (Exception e) {
                plan = null;
            }
        }
        return false;
    }

    /** Plans crafting the amount of the key with the strategy; the plan is null when it cannot be made. */
    public void planJob(AEKey what, long amount, CalculationStrategy strategy) {
        plan = null;
        IGrid grid = grid();
        if (grid == null || what == null || amount <= 0) return;
        try {
            plan = grid.getCraftingService().beginCraftingCalculation(getPlayerInventory().player.level(),
                    this::source, what, amount, strategy).get();
        } catch (Exception e) {
            plan = null;
        }
    }

    @Override
    public void broadcastChanges() {
        // Does nothing beyond the base class here, since the plan is already finished before this
        // runs.
        super.broadcastChanges();
    }

    public ICraftingPlan getPlan() {
        return plan;
    }

    /** Submits the current plan; on success the next queued entry is planned. */
    public void startJob() {
        IGrid grid = grid();
        if (plan == null || grid == null) return;
        // No CPU is chosen here (null), so the crafting service picks one itself.
        ICraftingSubmitResult lastResult = grid.getCraftingService().submitJob(plan, null, null, true, source());
        if (lastResult.successful()) planNext();
    }

    @Override
    public ISubMenuHost getHost() {
        return host instanceof ISubMenuHost subMenuHost ? subMenuHost : null;
    }
}
