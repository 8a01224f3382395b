/*
 * Backs a display block that can join one of three multiblock structures: a mystic projection
 * platform, an energy hub or an immersive tower. Its place in a structure is held in a Role. On
 * each due structure check, serverTick runs a refresh helper in another class, and that helper
 * calls updateFormation, updateEnergyHub or updateImmersiveTower on each member. Those calls set
 * role, formed, assignable and the selection flags, then call sync, which pushes getUpdateTag to
 * clients. One AE2 grid node serves every role: it offers pattern crafting, material ordering and,
 * for an energy hub controller, a storage mount. Most inventories are saved, loaded and dropped
 * only for the role that uses them.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.implementations.blockentities.PatternContainerGroup;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.GridFlags;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingRequester;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.ISubMenuHost;
import appeng.api.util.AECableType;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.me.helpers.BlockEntityNodeListener;
import appeng.me.helpers.IGridConnectedBlockEntity;
import appeng.menu.ISubMenu;

import com.zendetor.factory.FactoryUpgradeOrders;
import com.zendetor.occultism.MysticProcessor;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.occultism.PentacleRequirements;
import com.zendetor.power.EnergyHubData;
import com.zendetor.power.EnergyHubGeneration;
import com.zendetor.power.EnergyHubGenerators;
import com.zendetor.power.EnergyHubStorage;
import com.zendetor.power.EnergyHubUpgrades;
import com.zendetor.processing.MachineTime;
import com.zendetor.structure.EnergyHubFormation;
import com.zendetor.structure.ImmersiveTowerFormation;
import com.zendetor.structure.MysticProjectionFormation;
import com.zendetor.structure.MysticProjectionStructure;
import com.zendetor.structure.MysticRitualAnimation;
import com.zendetor.structure.StructureCheckClock;
import com.zendetor.structure.StructureUnlocks;
import com.zendetor.tower.TowerOrders;
import com.zendetor.tower.TowerProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Implements grid, menu, pattern-terminal, machine-time and sub-menu host callbacks on one class,
 * so every role answers the same calls; most members check role or formed before acting.
 */
public final class MultiblockDisplayBlockEntity extends BlockEntity
		implements IGridConnectedBlockEntity, MenuProvider, Nameable, PatternContainer, MachineTime.Target,
		ISubMenuHost {
	public static final boolean RITUAL_TECH_TEST = false;

	/**
	 * NONE marks a display that is not assigned to any structure. readRole maps saved names back
	 * to these values and returns NONE for any unknown string.
	 */
	public enum Role {
		NONE, CONTROLLER, PATTERN, PROJECTION_SLOT, ENERGY_HUB_CONTROLLER, ENERGY_HUB_UPGRADE, IMMERSIVE_TOWER_CONTROLLER,
		IMMERSIVE_TOWER_PATTERN
	}

	/**
	 * Bounds the pattern list and both pattern inventory views; the client also clamps its synced
	 * used-pattern count to this value.
	 */
	private static final int SLOTS = 36;
	/**
	 * Decides through checkDue when serverTick reruns structure detection; loadAdditional resets
	 * it so a loaded block is checked again.
	 */
	private final StructureCheckClock check = new StructureCheckClock();
	private final MachineTime.State machineTime = new MachineTime.State();
	private final MysticProcessor mystic = new MysticProcessor(this);
	/**
	 * Shared by the mystic controller and the energy hub controller. Its grid supplier yields null
	 * unless ordering is allowed and the node is active. Crafted results arrive through
	 * insertOrderedMaterials.
	 */
	private final FactoryUpgradeOrders materialOrders = new FactoryUpgradeOrders(this, this::materialOrderGrid,
			() -> getMainNode().getNode(), this::canOrderMaterials, true, this::insertOrderedMaterials);
	/**
	 * Player credited with the running order. reportMaterialOrder clears it once the order is no
	 * longer busy, and it is saved only while an order is busy.
	 */
	private UUID materialOrderPlayer;
	/**
	 * Reads through activeEnergyData, so it sees no data while the hub is unformed, removed or its
	 * node is inactive.
	 */
	private final EnergyHubStorage energyStorage = new EnergyHubStorage(this::activeEnergyData);
	private final ICraftingProvider displayCrafting = TowerProcessor.provider(this);
	/**
	 * Created lazily by towerCards(); while null, towerCards(int) counts zero cards of every type.
	 */
	private SimpleContainer immersiveTowerCards;
	/**
	 * Not final: detachNode swaps in a fresh node that carries the old node's saved data.
	 */
	private IManagedGridNode mainNode = newNode();
	private Role role = Role.NONE;
	private MysticProjectionFormation formation;
	private EnergyHubFormation energyHub;
	private ImmersiveTowerFormation immersiveTower;
	/**
	 * Set only on the tower's controller screen, from the formation rotation; the client reads it
	 * back from the update tag.
	 */
	private Rotation towerViewRotation;
	/**
	 * Game time at which the anchor last became a formed hub controller; sent to clients for the
	 * hub animation.
	 */
	private long energyAnimationStart;
	/**
	 * Owner candidates are tried in the order hubOwner, placedBy, then the grid node's owning
	 * player; see energyOwner.
	 */
	private UUID placedBy;
	private UUID hubOwner;
	private UUID energySelectionPlayer;
	/**
	 * formed is rebuilt by the structure check and is never loaded from disk, so a loaded display
	 * starts unformed.
	 */
	private boolean formed;
	private boolean towerAssignable;
	private boolean assignable;
	/**
	 * Setup selection. energyHubSelected and immersiveTowerSelected pick the structure, and any
	 * successful formation clears all three flags.
	 */
	private boolean selected;
	private boolean energyHubSelected;
	private boolean immersiveTowerSelected;
	/**
	 * Player whose structure unlocks projectionEnabled checks; kept only while projection is on.
	 */
	private UUID projectionPlayer;
	private boolean projection;
	private boolean effectsDisabled;
	/**
	 * Non-null only on a formed mystic controller. It gates the ritual light and material
	 * ordering, and the client uses it for the wall view.
	 */
	private Direction displayWallFront;
	private long ritualAnimationStart;
	/**
	 * Position of the placed ritual light block, or null when none is placed; clearRitualLight
	 * releases it.
	 */
	private BlockPos ritualLight;
	private SimpleContainer projectionItems;
	private SimpleContainer energyUpgradeItems;
	/**
	 * Weak keys, so players who leave are not held. It records whether a player's energy order
	 * page was opened from the card menu, so returnToMainMenu can reopen that same menu.
	 */
	private final Set<Player> energyOrderFromCards = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Bit mask with one bit per EnergyHubGenerators ordinal; kept only on the hub's upgrade
	 * screen.
	 */
	private int energyAssemblies;
	/**
	 * MIN_VALUE means no push has happened yet, and energyPushDue treats that as due at once.
	 */
	private long lastEnergyPush = Long.MIN_VALUE;
	/**
	 * Set when the node state or the hub formation changes; tickEnergyHub turns it into a storage
	 * re-query once the node is ready.
	 */
	private boolean energyMountRefresh;
	private long energyBalance;
	private long energyGeneration;
	private final EnergyHubGeneration generation = new EnergyHubGeneration(this);
	private boolean energyConnected;
	private final ArrayList<ItemStack> installedEnergyCards = new ArrayList<>();
	/**
	 * Stats read by index: entries 0 and 1 are passed to the generator, and entry 2 scales
	 * energyCapacity in tenths. The default of 10 gives the base capacity.
	 */
	private int[] energyStats = { 10, 10, 10 };
	private final NonNullList<ItemStack> patterns = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
	private int usedPatterns;
	/**
	 * Reported by the mystic processor and shown by the pattern menu; reset to 0 when a pattern
	 * screen leaves its formation.
	 */
	private long mysticIllegalSlots;
	/**
	 * Client-side mirrors filled by handleUpdateTag. On the server, clientParallel, clientDuration
	 * and clientConnected also hold the last values sent, and updateMysticTelemetry compares
	 * against them.
	 */
	private ResourceLocation clientRitual;
	private long clientRitualStart;
	private long clientRitualEnd;
	private List<ItemStack> clientMissing = List.of();
	private List<ItemStack> materialPatternMissing = List.of();
	private int clientParallel = 1;
	private int clientDuration = 160;
	private boolean clientConnected;
	/**
	 * A dismantle fires after 8 clicks by the same player, each no more than 20 ticks after the
	 * one before.
	 */
	private int dismantleClicks;
	private long dismantleAt;
	private UUID dismantlePlayer;

	public MultiblockDisplayBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.AE_MULTIBLOCK_DISPLAY.get(), pos, state);
	}

	/**
	 * Builds the node: it needs a channel, draws no idle power and is exposed on every side. The
	 * storage provider mounts energyStorage at the lowest priority, and only while hub storage is
	 * available and active energy data exists, so the mount must be re-requested whenever those
	 * conditions change.
	 */
	private IManagedGridNode newNode() {
		return GridHelper
				.createManagedNode(this, BlockEntityNodeListener.INSTANCE)
				.setInWorldNode(true).setExposedOnSides(EnumSet.allOf(Direction.class))
				.setFlags(GridFlags.REQUIRE_CHANNEL).setTagName("MainNode").setIdlePowerUsage(0)
				.setVisualRepresentation(ModBlocks.AE_MULTIBLOCK_DISPLAY_ITEM.get())
				.addService(ICraftingProvider.class, displayCrafting)
				.addService(ICraftingRequester.class, materialOrders).addService(IStorageProvider.class,
						mounts -> {
							if (EnergyHubStorage.available() && activeEnergyData() != null) {
								mounts.mount(energyStorage, Integer.MIN_VALUE);
							}
						});
	}

	@Override
	public IManagedGridNode getMainNode() {
		return mainNode;
	}

	@Override
	public AECableType getCableConnectionType(Direction side) {
		return AECableType.SMART;
	}

	@Override
	public void saveChanges() {
		setChanged();
	}

	/**
	 * Only the hub controller mounts storage, so only it needs a remount. The flag is handled in
	 * tickEnergyHub because the request needs a ready node.
	 */
	@Override
	public void onMainNodeStateChanged(IGridNodeListener.State reason) {
		if (role == Role.ENERGY_HUB_CONTROLLER) {
			energyMountRefresh = true;
		}
	}

	@Override
	public MachineTime.State machineTime() {
		return machineTime;
	}

	@Override
	public boolean acceptsMachineTime() {
		return role == Role.IMMERSIVE_TOWER_CONTROLLER;
	}

	public IGrid getGrid() {
		return mainNode.getGrid();
	}

	/**
	 * The pattern terminal lists only formed pattern screens whose node is active.
	 */
	@Override
	public boolean isVisibleInTerminal() {
		return isPatternScreen() && formed && mainNode.isActive();
	}

	/** Presents the authoritative pattern stores without owning item state. */
	@Override
	public InternalInventory getTerminalPatternInventory() {
		return isPatternScreen() ? terminalPatterns : InternalInventory.empty();
	}

	@Override
	public long getTerminalSortOrder() {
		// Sorts terminal entries by packed block position, which keeps the order stable across
		// reloads.
		return worldPosition.asLong();
	}

	@Override
	public PatternContainerGroup getTerminalGroup() {
		return new PatternContainerGroup(AEItemKey.of(ModBlocks.AE_MULTIBLOCK_DISPLAY.get()), getDisplayName(),
				List.of());
	}

	public Role role() {
		return role;
	}

	public boolean formed() {
		return formed;
	}

	public int usedPatterns() {
		return usedPatterns;
	}

	/**
	 * The setup menu is offered only to unassigned, unformed displays; hasMenu adds every assigned
	 * role.
	 */
	public boolean canOpenSetup() {
		return !formed && role == Role.NONE;
	}

	public boolean hasMenu() {
		return role != Role.NONE || canOpenSetup();
	}

	private boolean isPatternScreen() {
		return role == Role.PATTERN || role == Role.IMMERSIVE_TOWER_PATTERN;
	}

	boolean isImmersiveTowerMember() {
		return immersiveTower != null || role == Role.IMMERSIVE_TOWER_CONTROLLER
				|| role == Role.IMMERSIVE_TOWER_PATTERN;
	}

	/**
	 * Screens that the tower formation made assignable may not become mystic patterns.
	 */
	public boolean canBecomeMysticPattern() {
		return canBecomePattern() && !towerAssignable;
	}

	public boolean isPatternAssembly() {
		return isPatternScreen();
	}

	public boolean effectsDisabled() {
		return effectsDisabled;
	}

	public Direction displayWallFront() {
		return displayWallFront;
	}

	public long ritualAnimationStart() {
		return ritualAnimationStart;
	}

	/**
	 * Requires an unassigned display that sits, formed, in an optional position of a structure.
	 */
	public boolean canBecomePattern() {
		return role == Role.NONE && formed && assignable;
	}

	/**
	 * The structure to check is picked first: tower for a tower controller or tower selection,
	 * energy for a hub controller or energy selection, mystic otherwise. For example, an unformed
	 * display with energyHubSelected checks the ENERGY unlock for projectionPlayer and then, on
	 * the server, maySelect for the selecting player.
	 */
	public boolean projectionEnabled() {
		if (!projection)
			return false;
		var requiredStructure = role == Role.IMMERSIVE_TOWER_CONTROLLER || immersiveTowerSelected
				? StructureUnlocks.Structure.TOWER
				: role == Role.ENERGY_HUB_CONTROLLER || energyHubSelected
						? StructureUnlocks.Structure.ENERGY
						: StructureUnlocks.Structure.MYSTIC;
		// On the client the level is not a ServerLevel, so this unlock check is skipped and the
		// synced flag stands.
		if (level instanceof ServerLevel server
				&& !StructureUnlocks.allowed(server, projectionPlayer, requiredStructure))
			return false;
		// Live structures keep projecting.
		if (role == Role.CONTROLLER || role == Role.ENERGY_HUB_CONTROLLER
				|| role == Role.IMMERSIVE_TOWER_CONTROLLER)
			return true;
		// An unformed selection keeps projecting only while setup is still open. Energy needs
		// maySelect on the server, a tower selection needs nothing more, and mystic needs
		// Occultism recipes.
		return canOpenSetup() && (energyHubSelected
				? (!(level instanceof ServerLevel)
						|| EnergyHubOperations.maySelect(this, energySelectionPlayer))
				: immersiveTowerSelected || OccultismRecipes.loaded());
	}

	UUID formationOwner() {
		return energyOwner();
	}

	/**
	 * Both the player and the formation owner, when one exists, must have the unlock; the result
	 * is always false off the server.
	 */
	boolean mayUseStructure(Player player, StructureUnlocks.Structure structure) {
		return level instanceof ServerLevel server
				&& StructureUnlocks.allowed(server, player.getUUID(), structure)
				&& (formationOwner() == null || StructureUnlocks.allowed(server, formationOwner(), structure));
	}

	/**
	 * Returns the grid only when it holds some node other than this tower's own
	 * displays.
	 */
	public IGrid immersiveTowerGrid() {
		// Returns the grid as soon as one node belongs to something other than this tower's own
		// displays. Without a tower formation, only this block counts as its own. A grid holding
		// only this tower's screens yields null, and so does an inactive or offline node.
		if (!mainNode.isActive() || !mainNode.isOnline())
			return null;
		IGrid grid = mainNode.getGrid();
		if (grid == null)
			return null;
		for (IGridNode node : grid.getNodes())
			if (!(node.getOwner() instanceof MultiblockDisplayBlockEntity other
					&& ((immersiveTower == null && other == this)
							|| (immersiveTower != null && immersiveTower.equals(other.immersiveTower)))))
				return grid;
		return null;
	}

	public TowerProcessor towerProcessor() {
		// Looked up by position in the server-wide TowerOrders; null on the client and for every
		// role other than tower controller.
		return role == Role.IMMERSIVE_TOWER_CONTROLLER && level instanceof ServerLevel server
				? TowerOrders.get(server.getServer()).at(server, worldPosition)
				: null;
	}

	public boolean confirmImmersiveTowerWork() {
		return ImmersiveTowerOperations.confirmWork(this);
	}

	/** Returns the loaded pattern assemblies of this tower only. */
	public List<MultiblockDisplayBlockEntity> immersiveTowerAssemblies() {
		// Walks every screen position of the formation and skips unloaded chunks, so no chunk is
		// loaded. Only pattern screens that share this exact formation are kept.
		if (!formed || immersiveTower == null || role != Role.IMMERSIVE_TOWER_CONTROLLER)
			return List.of();
		var loaded = new ArrayList<MultiblockDisplayBlockEntity>();
		for (int index = 0; index < ImmersiveTowerFormation.SCREENS.size(); index++) {
			var position = immersiveTower.screen(index);
			if (level.hasChunkAt(position)
					&& level.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity screen
					&& screen.role == Role.IMMERSIVE_TOWER_PATTERN
					&& immersiveTower.equals(screen.immersiveTower))
				loaded.add(screen);
		}
		return loaded;
	}

	/**
	 * A pattern screen holds no processor, so it finds the controller at the formation anchor and
	 * invalidates that controller's processor.
	 */
	private void invalidateTowerPatterns() {
		if (immersiveTower == null || !(level instanceof ServerLevel)
				|| !level.hasChunkAt(immersiveTower.anchor()))
			return;
		if (level.getBlockEntity(
				immersiveTower.anchor()) instanceof MultiblockDisplayBlockEntity controller) {
			var processor = controller.towerProcessor();
			if (processor != null)
				processor.invalidate();
		}
	}

	/**
	 * Four slots that hold one card each and accept only items with a speed type above zero.
	 * setItem silently ignores invalid items and stores a copy of count 1, and setChanged syncs
	 * because parallel and duration are part of the update tag.
	 */
	SimpleContainer towerCards() {
		if (immersiveTowerCards != null)
			return immersiveTowerCards;
		immersiveTowerCards = new SimpleContainer(4) {
			@Override
			public int getMaxStackSize() {
				return 1;
			}

			@Override
			public boolean canPlaceItem(int slot, ItemStack stack) {
				return ImmersiveTowerMenu.speedType(stack) > 0;
			}

			@Override
			public void setItem(int slot, ItemStack stack) {
				if (stack.isEmpty() || canPlaceItem(slot, stack))
					super.setItem(slot, stack.copyWithCount(1));
			}

			@Override
			public void setChanged() {
				super.setChanged();
				sync();
			}
		};
		return immersiveTowerCards;
	}

	/**
	 * Counts cards of one speed type; each slot holds at most one card, so the count equals the
	 * number of slots.
	 */
	private int towerCards(int type) {
		if (immersiveTowerCards == null)
			return 0;
		int count = 0;
		for (var stack : immersiveTowerCards.getItems())
			if (ImmersiveTowerMenu.speedType(stack) == type)
				count++;
		return count;
	}

	/**
	 * Example: one type-1 card and one type-2 card give 8 + 8 + 16 = 32 parallel.
	 */
	public int towerParallel() {
		return 8 + 8 * towerCards(1) + 16 * towerCards(2);
	}

	/**
	 * Example: the same cards give 160 − 16 − 40 = 104 ticks; four type-2 cards would reach 0,
	 * which is raised to 1.
	 */
	public int towerDuration() {
		return Math.max(
				1,
				160 - 16 * towerCards(1) - 40 * towerCards(2));
	}

	@Override
	public void setOwner(Player player) {
		mainNode.setOwningPlayer(player);
		placedBy = player.getUUID();
		setChanged();
	}

	/**
	 * May return null when no owner was ever bound or recorded and the node has no owning player.
	 */
	UUID energyOwner() {
		if (hubOwner != null)
			return hubOwner;
		if (placedBy != null)
			return placedBy;
		var node = mainNode.getNode();
		return node == null ? null : node.getOwningPlayerProfileId();
	}

	void bindEnergyOwner(UUID player) {
		hubOwner = player;
		setChanged();
	}

	boolean mayManageEnergy(Player player) {
		return player.getUUID().equals(energyOwner());
	}

	boolean hasEnergySelection(Player player) {
		return player.getUUID().equals(energySelectionPlayer);
	}

	public boolean energyHubSelected() {
		return energyHubSelected;
	}

	public boolean immersiveTowerSelected() {
		return immersiveTowerSelected;
	}

	public MysticProjectionFormation knownFormation() {
		return formation;
	}

	public MysticProcessor mystic() {
		return mystic;
	}

	public long mysticIllegalSlots() {
		return mysticIllegalSlots;
	}

	public ResourceLocation clientRitual() {
		return clientRitual;
	}

	/**
	 * True while a ritual is shown with no end time, that is, while it is still running.
	 */
	public boolean clientRitualTakesPriority() {
		return clientRitual != null && clientRitualEnd == 0L;
	}

	public long clientRitualStart() {
		return clientRitualStart;
	}

	public long clientRitualEnd() {
		return clientRitualEnd;
	}

	public List<ItemStack> clientMissing() {
		return clientMissing;
	}

	public List<ItemStack> materialPatternMissing() {
		return materialPatternMissing;
	}

	public int clientParallel() {
		return clientParallel;
	}

	public int clientDuration() {
		return clientDuration;
	}

	public boolean clientConnected() {
		return clientConnected;
	}

	boolean selected() {
		return selected;
	}

	MysticProjectionFormation formation() {
		return formation;
	}

	EnergyHubFormation energyHub() {
		return energyHub;
	}

	ImmersiveTowerFormation immersiveTower() {
		return immersiveTower;
	}

	Rotation towerViewRotation() {
		return towerViewRotation;
	}

	public long energyAnimationStart() {
		return energyAnimationStart;
	}

	boolean checkDue(long gameTime) {
		return check.due(gameTime);
	}

	void checked(long gameTime) {
		check.checked(gameTime);
	}

	/**
	 * Mystic detection is ignored for hub and tower members so it cannot overwrite their roles.
	 * Index 3 becomes the projection slot, even from controller; index 1 becomes controller and
	 * index 2 becomes pattern, but only from NONE. A display that leaves its formation keeps its
	 * role; only formed, assignable and front change.
	 */
	void updateFormation(MysticProjectionFormation next, int index, boolean present, long gameTime) {
		if (energyHub != null || role == Role.ENERGY_HUB_CONTROLLER
				|| role == Role.ENERGY_HUB_UPGRADE || isImmersiveTowerMember())
			return;
		formation = next;
		check.checked(gameTime);
		var previousRole = role;
		if (present && index == 3
				&& (role == Role.NONE || role == Role.CONTROLLER))
			role = Role.PROJECTION_SLOT;
		else if (present && role == Role.NONE) {
			if (index == 1)
				role = Role.CONTROLLER;
			else if (index == 2)
				role = Role.PATTERN;
		}
		// The controller's wall front is WEST turned by the formation rotation; it stays null for
		// every other index or role.
		boolean nextAssignable = present && MysticProjectionFormation.optional(index);
		Direction nextFront = present && index == 1
				&& role == Role.CONTROLLER ? next.rotation().rotate(Direction.WEST) : null;
		boolean activation = present && !formed;
		// present && selected forces a sync when a selected display forms, so clients see its
		// selection cleared.
		boolean changed = formed != present || assignable != nextAssignable || previousRole != role
				|| displayWallFront != nextFront || (present && selected);
		// A new or changed wall front restarts the ritual animation; losing the front releases the
		// light.
		if (nextFront != null && displayWallFront != nextFront)
			ritualAnimationStart = gameTime;
		displayWallFront = nextFront;
		if (nextFront == null)
			clearRitualLight(true);
		formed = present;
		assignable = nextAssignable;
		// Forming clears every selection. Projection is switched off only on first activation or a
		// role change, so an already formed controller keeps projecting across checks.
		if (present) {
			if (activation || previousRole != role)
				projection = false;
			selected = false;
			immersiveTowerSelected = false;
			energyHubSelected = false;
		}
		// An unformed pattern screen no longer gets processor reports, so its stale illegal-slot
		// value is reset.
		if (!present && role == Role.PATTERN)
			setMysticIllegalSlots(0L);
		if (changed) {
			mystic.invalidate();
			sync();
		}
	}

	/**
	 * The new role follows towerAssignable, and the owning processor is invalidated so it picks up
	 * the new pattern screen. Both assignable flags are then cleared, so the call succeeds once.
	 */
	boolean assignPattern() {
		if (!canBecomePattern())
			return false;
		role = towerAssignable ? Role.IMMERSIVE_TOWER_PATTERN : Role.PATTERN;
		if (towerAssignable)
			invalidateTowerPatterns();
		else
			invalidateMystic();
		towerAssignable = false;
		assignable = false;
		sync();
		return true;
	}

	/**
	 * A formed display may only rejoin its own formation. Each role may take only the screens
	 * matching it: the controller screen, or a default or optional pattern screen.
	 */
	boolean canJoinImmersiveTower(ImmersiveTowerFormation candidate, int screen) {
		if (formed && !candidate.equals(immersiveTower))
			return false;
		return switch (role) {
		case NONE -> true;
		case IMMERSIVE_TOWER_CONTROLLER -> screen == ImmersiveTowerFormation.CONTROLLER;
		case IMMERSIVE_TOWER_PATTERN -> ImmersiveTowerFormation.defaultPattern(screen)
				|| ImmersiveTowerFormation.optionalPattern(screen);
		default -> false;
		};
	}

	/**
	 * Default screens get their roles at once, while an unassigned display on an optional screen
	 * only becomes assignable. Both assignable flags are set to the same value, so assignPattern
	 * then makes it a tower pattern.
	 */
	void updateImmersiveTower(ImmersiveTowerFormation next, int screen, boolean present,
			long gameTime) {
		var previousRole = role;
		if (present) {
			if (screen == ImmersiveTowerFormation.CONTROLLER)
				role = Role.IMMERSIVE_TOWER_CONTROLLER;
			else if (ImmersiveTowerFormation.defaultPattern(screen))
				role = Role.IMMERSIVE_TOWER_PATTERN;
			formation = null;
		}
		boolean nextAssignable = present && role == Role.NONE
				&& ImmersiveTowerFormation.optionalPattern(screen);
		boolean changed = formed != present || role != previousRole || assignable != nextAssignable
				|| (present && selected);
		immersiveTower = present ? next : null;
		towerViewRotation = present && screen == ImmersiveTowerFormation.CONTROLLER
				? next.rotation() : null;
		// Clears a leftover illegal-slot value on a pattern screen that left its tower and counts
		// that as a change so the client is told.
		if (!present && role == Role.IMMERSIVE_TOWER_PATTERN && mysticIllegalSlots != 0L) {
			mysticIllegalSlots = 0L;
			changed = true;
		}
		check.checked(gameTime);
		formed = present;
		towerAssignable = nextAssignable;
		assignable = nextAssignable;
		if (present) {
			if (changed)
				projection = false;
			immersiveTowerSelected = false;
			energyHubSelected = false;
			selected = false;
			energySelectionPlayer = null;
		}
		if (changed) {
			var processor = towerProcessor();
			if (processor != null)
				processor.invalidate();
			sync();
		}
	}

	/**
	 * && binds tighter than ||, so this reads: (unassigned, or controller at the anchor, or
	 * upgrade at the upgrade offset) and (not formed, or the same hub).
	 */
	boolean canJoinEnergyHub(EnergyHubFormation candidate, BlockPos offset) {
		return (role == Role.NONE
				|| offset.equals(EnergyHubFormation.ANCHOR)
						&& role == Role.ENERGY_HUB_CONTROLLER
				|| offset.equals(EnergyHubFormation.UPGRADE)
						&& role == Role.ENERGY_HUB_UPGRADE)
				&& (!formed || candidate.equals(energyHub));
	}

	/**
	 * The anchor becomes the controller and the upgrade offset becomes the upgrade screen; other
	 * offsets keep their role. Any change at the anchor requests a storage remount and reloads the
	 * balance.
	 */
	void updateEnergyHub(EnergyHubFormation next, BlockPos offset, boolean present,
			long gameTime) {
		var anchor = offset.equals(EnergyHubFormation.ANCHOR);
		var previousRole = role;
		var changed = formed != present || present && selected;
		// Restarts the animation only when the anchor first forms or first becomes controller, not
		// on every recheck.
		if (anchor && present && (!formed || previousRole != Role.ENERGY_HUB_CONTROLLER))
			energyAnimationStart = gameTime;
		energyHub = present ? next : null;
		if (present) {
			if (anchor)
				role = Role.ENERGY_HUB_CONTROLLER;
			else if (offset.equals(EnergyHubFormation.UPGRADE))
				role = Role.ENERGY_HUB_UPGRADE;
			formation = null;
			immersiveTowerSelected = false;
			energyHubSelected = false;
			selected = false;
			if (changed || previousRole != role)
				projection = false;
		}
		check.checked(gameTime);
		formed = present;
		if (changed || previousRole != role) {
			if (anchor) {
				energyMountRefresh = true;
				updateEnergyBalance();
			}
			sync();
		}
	}

	void toggleSelected() {
		toggleSelected(false);
	}

	boolean toggleSelected(boolean energyHub) {
		return toggleSelected(energyHub, null);
	}

	/**
	 * Only the mystic choice needs Occultism recipes. A repeat click clears the selection only
	 * when it is the same kind and, for energy, the same player. Example: with mystic selected, an
	 * energy click by player P keeps selected, sets energyHubSelected and records P.
	 */
	boolean toggleSelected(boolean energyHub, UUID player) {
		// Only the mystic projection needs Occultism recipes.
		if (!energyHub && !OccultismRecipes.loaded())
			return false;
		if (energyHub && !EnergyHubOperations.maySelect(this, player))
			return false;
		if (selected && !immersiveTowerSelected && energyHubSelected == energyHub
				&& (!energyHub || Objects.equals(player, energySelectionPlayer))) {
			energyHubSelected = false;
			selected = false;
		} else {
			selected = true;
			energyHubSelected = energyHub;
			energySelectionPlayer = energyHub ? player : null;
		}
		immersiveTowerSelected = false;
		projection = false;
		sync();
		return true;
	}

	void toggleImmersiveTowerSelected() {
		// The new value is false only when a tower selection was already active; a mystic or
		// energy selection switches to tower. Either way projection and the energy selection are
		// cleared.
		selected = immersiveTowerSelected = !selected || !immersiveTowerSelected;
		projection = false;
		energyHubSelected = false;
		energySelectionPlayer = null;
		sync();
	}

	void toggleProjection() {
		toggleProjection(formationOwner());
	}

	/**
	 * The player is kept only while projection is on, matching what saveAdditional stores.
	 */
	void toggleProjection(UUID player) {
		projection = !projection;
		projectionPlayer = projection ? player : null;
		sync();
	}

	/**
	 * Only the mystic controller has ritual effects. Turning them off releases the light; turning
	 * them on restarts the animation from the current game time.
	 */
	void toggleEffects() {
		if (role != Role.CONTROLLER)
			return;
		effectsDisabled = !effectsDisabled;
		if (effectsDisabled)
			clearRitualLight(true);
		if (!effectsDisabled && level != null)
			ritualAnimationStart = level.getGameTime();
		sync();
	}

	public void syncMysticDisplay() {
		sync();
	}

	/**
	 * Skips the sync when the value is unchanged, because this is reported repeatedly.
	 */
	public void setMysticIllegalSlots(long slots) {
		if (mysticIllegalSlots == slots)
			return;
		mysticIllegalSlots = slots;
		sync();
	}

	public int mysticParallel() {
		return projectionMetrics().parallel();
	}

	public int mysticDuration() {
		return projectionMetrics().durationTicks();
	}

	public boolean confirmMysticWork() {
		return MysticProjectionOperations.confirmWork(this);
	}

	public MultiblockDisplayBlockEntity leftMysticController() {
		return formation == null ? null : member(1, Role.CONTROLLER);
	}

	/**
	 * Returns the display at a formation index only if its chunk is loaded, its role matches and
	 * it shares this formation; otherwise null. No chunk is ever loaded.
	 */
	private MultiblockDisplayBlockEntity member(int index, Role expected) {
		if (formation == null || level == null)
			return null;
		var position = formation.screen(index);
		return level.hasChunkAt(position)
				&& level.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity other
						&& other.role == expected && formation.equals(other.formation) ? other : null;
	}

	public Container mysticSupplies() {
		var slot = member(3, Role.PROJECTION_SLOT);
		return slot == null ? null : slot.projectionItems();
	}

	/**
	 * Indices 0, 2 and 4 are checked as pattern screens; missing or unloaded ones are left out.
	 */
	public List<MultiblockDisplayBlockEntity> mysticAssemblies() {
		var assemblies = new ArrayList<MultiblockDisplayBlockEntity>(3);
		for (var index : new int[] { 0, 2, 4 }) {
			var assembly = member(index, Role.PATTERN);
			if (assembly != null)
				assemblies.add(assembly);
		}
		return assemblies;
	}

	/**
	 * Mystic ordering needs a formed controller with a wall front; hub ordering needs a formed
	 * controller that owns energy data.
	 */
	private boolean canOrderMaterials() {
		return formed && ((role == Role.CONTROLLER && displayWallFront != null)
				|| (role == Role.ENERGY_HUB_CONTROLLER && ownedEnergyData() != null));
	}

	private IGrid materialOrderGrid() {
		return canOrderMaterials() && getMainNode().isActive() ? getMainNode().getGrid() : null;
	}

	/**
	 * Missing pieces are merged per item key, keeping the largest count instead of adding counts:
	 * entries of 3 and 5 give 5. Keys without a crafting pattern are recorded for the client, and
	 * the order does not start while any remain.
	 */
	boolean requestMysticMaterials(Player player) {
		var grid = materialOrderGrid();
		if (grid == null || materialOrders.busy())
			return false;
		var missingAmounts = new LinkedHashMap<AEItemKey, Long>();
		for (var piece : mystic.missing())
			missingAmounts.merge(AEItemKey.of(piece), (long) piece.getCount(), Math::max);
		if (missingAmounts.isEmpty())
			return false;
		var unavailable = FactoryUpgradeOrders
				.missingPatterns(grid.getCraftingService(), missingAmounts.keySet()).stream()
				.map(key -> ((AEItemKey) key).toStack(1)).toList();
		setMaterialPatternMissing(unavailable);
		if (!unavailable.isEmpty())
			return false;
		if (!materialOrders.start(grid, missingAmounts, IActionSource.ofPlayer(player, materialOrders)))
			return false;
		materialOrderPlayer = player.getUUID();
		setChanged();
		return true;
	}

	/**
	 * Delivers ordered items into the projection slot's material slots. Pass 0 tops up matching
	 * stacks and pass 1 fills empty slots. Example: 100 items, limit 64, slot 0 holding 30 takes
	 * 34; empty slots then take 64 and 2, returning 100. In simulate mode the same count is
	 * returned but nothing is written.
	 */
	long insertOrderedMaterials(AEKey key, long amount, Actionable mode) {
		if (!(key instanceof AEItemKey item) || amount <= 0 || role != Role.CONTROLLER || !canOrderMaterials())
			return 0;
		var inventory = mysticSupplies();
		if (inventory == null)
			return 0;
		var stack = item.getReadOnlyStack();
		// Center and bowl items are placed into a single slot only.
		boolean atomic = PentacleRequirements.center(stack) || PentacleRequirements.bowl(stack);
		int limit = PentacleRequirements.center(stack) ? 1
				: Math.min(64, inventory.getMaxStackSize(stack));
		long remaining = amount;
		for (int pass = 0; pass < 2 && remaining > 0; pass++)
			for (int index = 0; index < MysticProjectionMenu.MATERIAL_SLOTS && remaining > 0; index++) {
				var existing = inventory.getItem(index);
				// Skips slots that do not belong to this pass, slots holding a different item, and
				// slots that refuse the item.
				if (existing.isEmpty() != (pass == 1)
						|| !existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)
						|| !inventory.canPlaceItem(index, stack))
					continue;
				// Math.max keeps the fit at zero when a slot already holds more than the limit.
				int fit = (int) Math.min(remaining, Math.max(0, limit - existing.getCount()));
				if (fit == 0)
					continue;
				if (!mode.isSimulate())
					inventory.setItem(index, item.toStack(existing.getCount() + fit));
				remaining -= fit;
				// Do not scan later spare slots once an atomic whole has been placed.
				if (atomic)
					return amount - remaining;
			}
		return amount - remaining;
	}

	/**
	 * Messages the ordering player, when online, about amounts the order could not supply.
	 * Attribution is kept while the order runs so later reports still reach that player.
	 */
	private void reportMaterialOrder(ServerLevel level) {
		var missing = materialOrders.takeMissingAmounts();
		if (materialOrderPlayer != null && !missing.isEmpty()) {
			if (level.getServer().getPlayerList().getPlayer(materialOrderPlayer) instanceof ServerPlayer player)
				player.displayClientMessage(materialOrderMessage(missing), false);
		}
		if (materialOrderPlayer != null && !materialOrders.busy()) {
			// Attribution ends once the order is no longer busy.
			materialOrderPlayer = null;
			setChanged();
		}
	}

	static Component materialOrderMessage(Map<AEKey, Long> missing) {
		var message = Component.translatable("gui.ae2mm.mystic_projection.order_missing_ingredients");
		missing.forEach((key, amount) -> message.append("\n").append(Component.translatable(
				"gui.ae2mm.mystic_projection.material_amount",
				key.getDisplayName().copy().withStyle(ChatFormatting.RED), amount)));
		return message.withStyle(ChatFormatting.RED);
	}

	/**
	 * listMatches prevents a sync when the list is unchanged.
	 */
	private void setMaterialPatternMissing(List<ItemStack> value) {
		if (ItemStack.listMatches(materialPatternMissing, value))
			return;
		materialPatternMissing = value;
		sync();
	}

	/**
	 * Every 10 ticks, drops entries that are no longer missing or that the grid can now craft.
	 * Without a grid, only the first filter applies.
	 */
	private void refreshMaterialPatternMissing() {
		if (materialPatternMissing.isEmpty())
			return;
		var grid = materialOrderGrid();
		var currentMissing = mystic.missing();
		setMaterialPatternMissing(materialPatternMissing.stream()
				.filter(stack -> currentMissing.stream().anyMatch(piece -> piece.is(stack.getItem())))
				.filter(stack -> grid == null
						|| !grid.getCraftingService().isCraftable(AEItemKey.of(stack)))
				.toList());
	}

	private void invalidateMystic() {
		var controller = leftMysticController();
		if (controller != null)
			controller.mystic.invalidate();
	}

	int dismantleClicks() {
		return dismantleClicks;
	}

	void recordMysticDismantle(Player player) {
		recordDismantle(player, false);
	}

	/**
	 * Clicks from another player, or more than 20 ticks after the last click, restart the count at
	 * one. Eight clicks in a row, each within 20 ticks, dismantle the hub or mystic structure and
	 * reset the count.
	 */
	void recordDismantle(Player player, boolean energyHub) {
		if (!(level instanceof ServerLevel level) || !formed)
			return;
		long now = level.getGameTime();
		boolean sameWindow = player.getUUID().equals(dismantlePlayer) && now - dismantleAt <= 20;
		if (!sameWindow)
			dismantleClicks = 0;
		dismantlePlayer = player.getUUID();
		dismantleAt = now;
		if (++dismantleClicks >= 8) {
			dismantleClicks = 0;
			if (energyHub)
				EnergyHubOperations.dismantle(this, player);
			else
				MysticProjectionOperations.dismantle(this, player);
		}
	}

	/**
	 * Same click window and count as recordDismantle, but for the tower.
	 */
	void recordTowerDismantle(Player player) {
		if (!(level instanceof ServerLevel level) || !formed)
			return;
		long now = level.getGameTime();
		boolean sameWindow = player.getUUID().equals(dismantlePlayer) && now - dismantleAt <= 20;
		if (!sameWindow)
			dismantleClicks = 0;
		dismantlePlayer = player.getUUID();
		dismantleAt = now;
		if (++dismantleClicks >= 8) {
			dismantleClicks = 0;
			ImmersiveTowerOperations.dismantle(this, player);
		}
	}

	public long energyBalance() {
		return energyBalance;
	}

	public long energyGeneration() {
		return energyGeneration;
	}

	public boolean energyConnected() {
		return energyConnected;
	}

	int energyStat(int index) {
		return energyStats[index];
	}

	/**
	 * Stacks are enabled only when the installed STACK cards reach that upgrade's limit exactly.
	 */
	boolean energyStacksEnabled() {
		return EnergyHubUpgrades.STACK.installedCount(installedEnergyCards) == EnergyHubUpgrades.STACK.limit();
	}

	int energyAssemblies() {
		return energyAssemblies;
	}

	/**
	 * Uses one bit per generator ordinal; ordinal 2 is bit 4. It refuses when that bit is set
	 * already or the matching upgrade slot holds an item.
	 */
	boolean installEnergyAssembly(EnergyHubGenerators type) {
		var bit = 1 << type.ordinal();
		if (role != Role.ENERGY_HUB_UPGRADE || !type.assembled() || (energyAssemblies & bit) != 0
				|| !energyUpgradeItems().getItem(type.ordinal()).isEmpty())
			return false;
		energyAssemblies |= bit;
		setChanged();
		return true;
	}

	long energyCapacity() {
		// Multiplies before dividing so long arithmetic keeps precision: stat 10 gives 256,000,000
		// and stat 25 gives 640,000,000.
		return 256000000L * energyStats[2] / 10L;
	}

	List<ItemStack> installedEnergyCards() {
		return Collections.unmodifiableList(installedEnergyCards);
	}

	IGrid energyOrderGrid() {
		return role == Role.ENERGY_HUB_CONTROLLER ? materialOrderGrid() : null;
	}

	FactoryUpgradeOrders energyOrders() {
		return materialOrders;
	}

	/**
	 * The upgrade screen acts through the controller's node, and only while the controller can
	 * order; otherwise there is no actionable node.
	 */
	@Override
	public IGridNode getActionableNode() {
		if (role != Role.ENERGY_HUB_UPGRADE)
			return IGridConnectedBlockEntity.super.getActionableNode();
		var controller = energyController();
		return controller == null || controller.energyOrderGrid() == null ? null
				: controller.getMainNode().getNode();
	}

	public boolean canConfirmEnergyOrder(Player player) {
		return role == Role.ENERGY_HUB_UPGRADE && canAccess(player) && player.getAbilities().mayBuild
				&& level.mayInteract(player, worldPosition) && getActionableNode() != null;
	}

	void rememberEnergyOrderPage(Player player, boolean fromCardMenu) {
		if (fromCardMenu)
			energyOrderFromCards.add(player);
		else
			energyOrderFromCards.remove(player);
	}

	/**
	 * The page flag is removed even when access fails, so a stale flag never carries over to a
	 * later visit.
	 */
	@Override
	public void returnToMainMenu(Player player, ISubMenu subMenu) {
		boolean fromCardMenu = energyOrderFromCards.remove(player);
		if (!canConfirmEnergyOrder(player))
			return;
		if (fromCardMenu)
			player.openMenu(new SimpleMenuProvider(
					(id, inventory, ignored) -> new EnergyHubCardMenu(id, inventory, this),
					getDisplayName()));
		else
			player.openMenu(this);
	}

	@Override
	public ItemStack getMainMenuIcon() {
		return new ItemStack(getBlockState().getBlock());
	}

	EnergyHubGeneration generator() {
		return generation;
	}

	EnergyHubData energyWallet() {
		return ownedEnergyData();
	}

	/**
	 * Finds the hub's upgrade screen only when it is loaded, in that role and in the same hub.
	 */
	private MultiblockDisplayBlockEntity energyUpgradeScreen() {
		if (!formed || energyHub == null || !(level instanceof ServerLevel server))
			return null;
		var position = energyHub.position(EnergyHubFormation.UPGRADE);
		return server.hasChunkAt(position)
				&& server.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity upgrade
						&& upgrade.role == Role.ENERGY_HUB_UPGRADE && energyHub.equals(upgrade.energyHub) ? upgrade
								: null;
	}

	/**
	 * Without a known formation, looks at the neighbour clockwise from the block's FACING; it
	 * accepts a controller only if that controller owns energy data.
	 */
	MultiblockDisplayBlockEntity energyController() {
		if (role != Role.ENERGY_HUB_UPGRADE || !(level instanceof ServerLevel server))
			return null;
		var position = energyHub == null
				? worldPosition.relative(getBlockState().getValue(MultiblockDisplayBlock.FACING).getClockWise())
				: energyHub.anchor();
		return server.hasChunkAt(position)
				&& server.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity controller
						&& controller.ownedEnergyData() != null ? controller : null;
	}

	/**
	 * Each card merges into the first matching stack with room and is otherwise added as a copy;
	 * stats are recomputed afterwards.
	 */
	void addEnergyCards(List<ItemStack> cards) {
		for (var card : cards) {
			var stack = installedEnergyCards.stream()
					.filter(installed -> ItemStack.isSameItemSameComponents(installed, card)
							&& installed.getCount() + card.getCount() <= installed.getMaxStackSize())
					.findFirst();
			if (stack.isPresent())
				stack.get().grow(card.getCount());
			else
				installedEnergyCards.add(card.copy());
		}
		energyStats = EnergyHubUpgrades.stats(installedEnergyCards);
		setChanged();
	}

	/**
	 * Takes from the first stack that has a tier of the given type. Half rounds up, so 5 cards
	 * remove 3, and an emptied stack is removed from the list.
	 */
	ItemStack takeEnergyCard(EnergyHubUpgrades type, boolean removeHalf) {
		for (var iterator = installedEnergyCards.iterator(); iterator.hasNext();) {
			var stack = iterator.next();
			if (type.tier(stack) == null)
				continue;
			int amount = removeHalf ? Math.ceilDiv(stack.getCount(), 2) : stack.getCount();
			var removed = stack.split(amount);
			if (stack.isEmpty())
				iterator.remove();
			energyStats = EnergyHubUpgrades.stats(installedEnergyCards);
			setChanged();
			return removed;
		}
		return ItemStack.EMPTY;
	}

	/**
	 * Per-owner saved data must own this position. A legacy migration is tried once when it does
	 * not, and null is returned if ownership still fails.
	 */
	private EnergyHubData ownedEnergyData() {
		if (role != Role.ENERGY_HUB_CONTROLLER || !(level instanceof ServerLevel server))
			return null;
		var owner = energyOwner();
		if (owner == null)
			return null;
		var data = EnergyHubData.get(server, owner);
		if (!data.owns(server, worldPosition))
			data.migrateLegacy(server, worldPosition);
		return data.owns(server, worldPosition) ? data : null;
	}

	private EnergyHubData activeEnergyData() {
		return formed && !isRemoved() && mainNode.isActive() ? ownedEnergyData() : null;
	}

	/**
	 * Returns whether the cached balance changed, so the caller syncs only on change.
	 */
	private boolean updateEnergyBalance() {
		var data = ownedEnergyData();
		var nextBalance = data == null ? 0 : data.stored();
		if (energyBalance == nextBalance)
			return false;
		energyBalance = nextBalance;
		return true;
	}

	/**
	 * Order: remount storage if flagged, advance orders, run generation when both the upgrade
	 * screen and the wallet exist, push stored energy into the grid when due, then refresh live
	 * values and sync on change.
	 */
	private void tickEnergyHub() {
		if (energyMountRefresh && mainNode.isReady()) {
			energyMountRefresh = false;
			IStorageProvider.requestUpdate(mainNode);
		}
		materialOrders.tick();
		var upgrade = energyUpgradeScreen();
		var wallet = ownedEnergyData();
		if (upgrade != null && wallet != null && level instanceof ServerLevel server)
			generation.tick(server, worldPosition, upgrade.energyUpgradeItems(), energyOrderGrid(), materialOrders,
					wallet, energyCapacity(), energyStats[0], energyStats[1], energyStacksEnabled(),
					upgrade.energyAssemblies());
		if (upgrade != null && wallet != null && wallet.stored() > 0 && EnergyHubStorage.available()
				&& mainNode.isActive()) {
			var grid = mainNode.getGrid();
			long gameTime = level.getGameTime();
			if (grid != null && energyPushDue(lastEnergyPush, gameTime, generation.runningCycle(),
					generation.completedCycle(), EnergyHubGeneration.duration(energyStats[0]))) {
				lastEnergyPush = gameTime;
				energyStorage.push(grid.getStorageService().getInventory(), IActionSource.ofMachine(this));
			}
		}
		// Generation reads zero while the upgrade screen is missing or unloaded.
		long nextGeneration = upgrade == null ? 0 : generation.current();
		boolean nextConnected = mainNode.isActive();
		boolean liveChanged = energyConnected != nextConnected || energyGeneration != nextGeneration;
		energyGeneration = nextGeneration;
		energyConnected = nextConnected;
		if (updateEnergyBalance() || liveChanged)
			sync();
	}

	/**
	 * Pushes right after a short finished cycle; otherwise at most once per
	 * interval.
	 */
	static boolean energyPushDue(long lastPush, long gameTime, int runningCycle,
			int completedCycle, int nextDuration) {
		if (lastPush == gameTime)
			return false;
		if (completedCycle > 0 && completedCycle < 20)
			return true;
		if (runningCycle > 0 && runningCycle < 20)
			return false;
		var interval = runningCycle < 20
				&& completedCycle < 20 ? Math.min(
						20, nextDuration)
						: 20;
		return lastPush == Long.MIN_VALUE || gameTime < lastPush || gameTime - lastPush >= interval;
	}

	SimpleContainer energyUpgradeItems() {
		if (energyUpgradeItems == null)
			energyUpgradeItems = generatorInventory(this::setChanged);
		return energyUpgradeItems;
	}

	/**
	 * Thirty-six slots whose per-item cap comes from installedStackCapacity, so stacks may exceed
	 * normal item limits; every change runs the callback.
	 */
	static SimpleContainer generatorInventory(Runnable onChanged) {
		return new SimpleContainer(36) {
			@Override
			public int getMaxStackSize(ItemStack stack) {
				return EnergyHubGenerators.installedStackCapacity(stack);
			}

			@Override
			public void setChanged() {
				super.setChanged();
				onChanged.run();
			}
		};
	}

	record ProjectionMetrics(int parallel, int durationTicks) {
	}

	/**
	 * Only the controller at screen index 1 with a matching, formed projection slot gets upgrades;
	 * everything else gets the base values. Example: one AE_SPEED and one OVERLOAD card give base
	 * parallel × 8 and base duration − 48.
	 */
	ProjectionMetrics projectionMetrics() {
		int parallel = MysticProjectionMenu.BASE_PARALLEL;
		int duration = MysticProjectionMenu.BASE_TICKS;
		if (!formed || formation == null || !worldPosition.equals(formation.screen(1)))
			return new ProjectionMetrics(parallel, duration);
		var position = formation.screen(3);
		boolean loaded = level.hasChunkAt(position);
		if (!loaded || !(level.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity slot)
				|| slot.role != Role.PROJECTION_SLOT || !slot.formed || !formation.equals(slot.formation)
				|| slot.projectionItems == null)
			return new ProjectionMetrics(parallel, duration);
		for (int i = MysticProjectionMenu.MATERIAL_SLOTS; i < MysticProjectionMenu.SLOT_COUNT; i++) {
			var type = FactoryUpgradeCards.type(slot.projectionItems.getItem(i));
			if (type == FactoryUpgradeCards.Kind.AE_SPEED) {
				parallel *= 2;
				duration -= 16;
			} else if (type == FactoryUpgradeCards.Kind.OVERLOAD) {
				parallel *= 4;
				duration -= 32;
			}
		}
		return new ProjectionMetrics(parallel, duration);
	}

	/**
	 * Material slots follow the pentacle rules and upgrade slots accept only upgrades; center
	 * items and upgrades are stored as one item. Each change marks the block dirty and invalidates
	 * the controller's processor.
	 */
	SimpleContainer projectionItems() {
		if (projectionItems == null)
			projectionItems = new SimpleContainer(MysticProjectionMenu.SLOT_COUNT) {
				@Override
				public boolean canPlaceItem(int slot, ItemStack stack) {
					if (role != Role.PROJECTION_SLOT || slot < 0 || slot >= getContainerSize())
						return false;
					return slot < MysticProjectionMenu.MATERIAL_SLOTS ? PentacleRequirements.accepts(this, slot, stack)
							: MysticProjectionMenu.isUpgrade(stack);
				}

				@Override
				public void setItem(int slot, ItemStack stack) {
					if (!stack.isEmpty() && !canPlaceItem(slot, stack))
						return;
					super.setItem(slot, slot < MysticProjectionMenu.MATERIAL_SLOTS && !PentacleRequirements.center(stack) ? stack
							: stack.copyWithCount(1));
				}

				@Override
				public void setChanged() {
					super.setChanged();
					MultiblockDisplayBlockEntity.this.setChanged();
					MultiblockDisplayBlockEntity.this.invalidateMystic();
				}
			};
		return projectionItems;
	}

	/**
	 * Requires the same level, no spectator, reach of 4 blocks, and that this exact block entity
	 * still sits at its position.
	 */
	boolean canAccess(Player player) {
		return !isRemoved() && level == player.level() && !player.isSpectator()
				&& player.canInteractWithBlock(worldPosition, 4)
				&& level.getBlockEntity(worldPosition) == this;
	}

	/**
	 * Runs only when MachineTime admits this tick, and only on the server. It first drops an
	 * energy selection the player may no longer hold and ends hub projection when forming is no
	 * longer allowed; then it runs due structure checks and the role's work.
	 */
	void serverTick() {
		if (!MachineTime.enter(this) || !(level instanceof ServerLevel server))
			return;
		long now = server.getGameTime();
		if (energyHubSelected && !EnergyHubOperations.maySelect(this, energySelectionPlayer)) {
			projection = false;
			energyHubSelected = false;
			selected = false;
			sync();
		}
		if (role == Role.ENERGY_HUB_CONTROLLER && projection && !EnergyHubOperations.mayForm(this)) {
			projection = false;
			sync();
		}
		if (checkDue(now)) {
			if (isImmersiveTowerMember()) {
				checked(now);
				if (role == Role.IMMERSIVE_TOWER_CONTROLLER)
					ImmersiveTowerOperations.refresh(server, this);
			} else if (role == Role.ENERGY_HUB_CONTROLLER || energyHub != null) {
				checked(now);
				if (role == Role.ENERGY_HUB_CONTROLLER)
					EnergyHubOperations.refresh(server, this);
			} else if (role != Role.NONE || formed
					|| !ImmersiveTowerOperations.refresh(server, this)
							&& !EnergyHubOperations.refresh(server, this))
				MysticProjectionOperations.refresh(server, this);
		}
		if (role == Role.ENERGY_HUB_CONTROLLER) {
			if (dismantleClicks > 0 && now - dismantleAt > 20)
				dismantleClicks = 0;
			tickEnergyHub();
		}
					if (role == Role.CONTROLLER) {
	            if (dismantleClicks > 0 && server.getGameTime() - dismantleAt > 20)
	                dismantleClicks = 0;
				mystic.tick(server);
				materialOrders.tick();
				reportMaterialOrder(server);
				// Telemetry and the missing-pattern list refresh every 10 ticks, not every tick.
				if (server.getGameTime() % 10 == 0) {
					updateMysticTelemetry();
					refreshMaterialPatternMissing();
				}
		}
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER) {
				if (dismantleClicks > 0 && now - dismantleAt > 20)
					dismantleClicks = 0;
				towerProcessor().tick(this, server);
				// Tower connection is polled every 10 ticks and synced only when it flips.
				if (now % 10 == 0) {
					boolean connected = immersiveTowerGrid() != null;
					if (clientConnected != connected) {
						clientConnected = connected;
						sync();
					}
				}
		}
		// Turns projection off as soon as its unlock or selection rules stop holding.
		if (projection && !projectionEnabled()) {
					projection = false;
					sync();
		}
		tickRitualLight(server);
	}

	/**
	 * Shows the light only for a controller with a wall front, effects on, a known formation and a
	 * visible ritual frame. The light moves to the frame's center between the two formation
	 * markers, and the returned position is stored.
	 */
	void tickRitualLight(ServerLevel level) {
		if (displayWallFront == null || effectsDisabled || formation == null
				|| !MysticRitualAnimation.available()) {
			clearRitualLight(true);
			return;
		}
		var visual = MysticRitualAnimation.work(level.getGameTime(), mystic.visual(),
				mystic.visualStart(), mystic.visualEnd(), 1.0F);
		if (!visual.visible()) {
			clearRitualLight(true);
			return;
		}
		var markers = MysticProjectionStructure.definition().markers();
		var center = visual.center(Vec3.atCenterOf(formation.at(markers.magma())),
				Vec3.atCenterOf(formation.at(markers.whiteWool())));
		ritualLight = ModBlocks.MYSTIC_RITUAL_LIGHT.get().move(level,
				ritualLight, BlockPos.containing(center));
	}

	/**
	 * setRemoved passes true and chunk unload passes false; the field is cleared either way.
	 */
	private void clearRitualLight(boolean restoreNow) {
		if (ritualLight == null)
			return;
		if (level instanceof ServerLevel server)
			ModBlocks.MYSTIC_RITUAL_LIGHT.get().release(server, ritualLight,
					restoreNow);
		ritualLight = null;
	}

	/**
	 * Cancels a running order, then drops only the contents of this role. Upgrade stacks can
	 * exceed normal limits, so they are split into pieces of the item's max stack size before
	 * dropping.
	 */
	void dropContents() {
		if (!(level instanceof ServerLevel))
			return;
		if (materialOrders.busy())
			materialOrders.cancel();
		if (role == Role.ENERGY_HUB_CONTROLLER) {
			for (var card : installedEnergyCards)
				Containers.dropItemStack(level, worldPosition.getX() + 0.5,
						worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, card);
			installedEnergyCards.clear();
		}
		if (mystic.hasWork())
			mystic.drainOnBreak((ServerLevel) level);
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER && immersiveTowerCards != null) {
			Containers.dropContents(level, worldPosition, immersiveTowerCards);
			immersiveTowerCards.clearContent();
		}
		if (isPatternScreen()) {
			Containers.dropContents(level, worldPosition, patterns);
			patterns.clear();
			usedPatterns = 0;
		} else if (role == Role.PROJECTION_SLOT && projectionItems != null) {
			Containers.dropContents(level, worldPosition, projectionItems.getItems());
			projectionItems.clearContent();
		} else if (role == Role.ENERGY_HUB_UPGRADE && energyUpgradeItems != null) {
			for (var upgrade : energyUpgradeItems.getItems()) {
				var remainder = upgrade.copy();
				while (!remainder.isEmpty())
					Containers.dropItemStack(level, worldPosition.getX(),
							worldPosition.getY(), worldPosition.getZ(),
							remainder.split(remainder.getMaxStackSize()));
			}
			energyUpgradeItems.clearContent();
		}
	}

	/**
	 * Syncs only when the used count changes, because only the count is in the update tag;
	 * otherwise it just marks the block dirty.
	 */
	private void patternsChanged() {
		if (role == Role.IMMERSIVE_TOWER_PATTERN)
			invalidateTowerPatterns();
		else
			invalidateMystic();
		var before = usedPatterns;
		recountPatterns();
		if (before != usedPatterns)
			sync();
		else
			setChanged();
	}

	private void recountPatterns() {
		usedPatterns = 0;
		for (var pattern : patterns)
			if (!pattern.isEmpty())
				usedPatterns++;
	}

	/**
	 * Flag 2 sends the block update to clients, which triggers getUpdatePacket.
	 */
	private void sync() {
		setChanged();
		if (level instanceof ServerLevel) {
			var state = getBlockState();
			level.sendBlockUpdated(worldPosition, state, state, 2);
		}
	}

	/**
	 * Node creation waits for the first tick and is skipped if the block was removed, moved to
	 * another level or already has a ready node.
	 */
	@Override
	public void clearRemoved() {
		super.clearRemoved();
		if (level instanceof ServerLevel server) {
			GridHelper.onFirstTick(this, blockEntity -> {
				if (!blockEntity.isRemoved() && blockEntity.level == server
						&& !blockEntity.mainNode.isReady())
					blockEntity.mainNode.create(server, blockEntity.worldPosition);
			});
		}
	}

	@Override
	public void setRemoved() {
		clearRitualLight(true);
		detachNode();
		super.setRemoved();
	}

	@Override
	public void onChunkUnloaded() {
		clearRitualLight(false);
		detachNode();
		super.onChunkUnloaded();
	}

	/**
	 * Saves the node data, destroys the node and loads that data into a fresh node, so
	 * clearRemoved can recreate it later with the same settings. It also resets any pending order
	 * calculation.
	 */
	private void detachNode() {
		materialOrders.resetCalculation();
		if (!mainNode.isReady())
			return;
		var tag = new CompoundTag();
		mainNode.saveToNBT(tag);
		mainNode.destroy();
		mainNode = newNode();
		mainNode.loadFromNBT(tag);
	}

	/**
	 * Formation state is not saved; it is rebuilt by the next structure check. Role-specific
	 * inventories are written only for their role.
	 */
	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		mainNode.saveToNBT(tag);
		tag.putString("DisplayRole", role.name());
		tag.putBoolean("PlatformSelected", selected);
		if (energyHubSelected)
			tag.putBoolean("EnergyHubSelected", true);
		if (immersiveTowerSelected)
			tag.putBoolean("ImmersiveTowerSelected", true);
		if (placedBy != null)
			tag.putUUID("PlacedBy", placedBy);
		if (hubOwner != null)
			tag.putUUID("EnergyHubOwner", hubOwner);
		if (energySelectionPlayer != null && energyHubSelected)
			tag.putUUID("EnergySelectionPlayer", energySelectionPlayer);
		if (projection && projectionPlayer != null)
			tag.putUUID("ProjectionPlayer", projectionPlayer);
		tag.putBoolean("PlatformProjection", projection);
		if (effectsDisabled)
			tag.putBoolean("PlatformEffectsDisabled", true);
		if (mystic.hasWork())
			tag.put("MysticWork", mystic.save());
		if (role == Role.CONTROLLER || role == Role.ENERGY_HUB_CONTROLLER) {
			var materials = new CompoundTag();
			materialOrders.save(materials, registries);
			if (materialOrders.busy() && materialOrderPlayer != null)
				materials.putUUID("Player", materialOrderPlayer);
			if (!materials.isEmpty())
				tag.put("MysticMaterialOrders", materials);
		}
		if (!installedEnergyCards.isEmpty()) {
			var cards = new ListTag();
			for (var card : installedEnergyCards)
				cards.add(card.save(registries));
			tag.put("EnergyHubInstalledCards", cards);
		}
		if (role == Role.ENERGY_HUB_CONTROLLER)
			tag.put("EnergyHubGeneration", generation.save(registries));
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER && immersiveTowerCards != null) {
			var cards = new CompoundTag();
			ContainerHelper.saveAllItems(cards, immersiveTowerCards.getItems(), registries);
			tag.put("ImmersiveTowerCards", cards);
		}
		if (isPatternScreen())
			ContainerHelper.saveAllItems(tag, patterns, registries);
		if (role == Role.PROJECTION_SLOT && projectionItems != null) {
			var items = new CompoundTag();
			ContainerHelper.saveAllItems(items, projectionItems.getItems(), registries);
			tag.put("ProjectionInventory", items);
		}
		if (role == Role.ENERGY_HUB_UPGRADE && energyUpgradeItems != null) {
			var items = new CompoundTag();
			ContainerHelper.saveAllItems(items, energyUpgradeItems.getItems(), registries);
			tag.put("EnergyUpgradeInventory", items);
		}
		if (role == Role.ENERGY_HUB_UPGRADE && energyAssemblies != 0)
			tag.putInt("EnergyAssemblies", energyAssemblies);
	}

	/**
	 * Selection survives only for unassigned displays, and projection only for selections or
	 * controllers. Formation fields are reset and the check clock cleared, so the display
	 * re-detects its structure.
	 */
	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		mainNode.loadFromNBT(tag);
		role = readRole(tag);
		selected = role == Role.NONE && tag.getBoolean("PlatformSelected");
		energyHubSelected = selected && tag.getBoolean("EnergyHubSelected");
		immersiveTowerSelected = selected && !energyHubSelected
				&& tag.getBoolean("ImmersiveTowerSelected");
		placedBy = tag.hasUUID("PlacedBy") ? tag.getUUID("PlacedBy") : null;
		hubOwner = tag.hasUUID("EnergyHubOwner") ? tag.getUUID("EnergyHubOwner") : null;
		energySelectionPlayer = tag.hasUUID("EnergySelectionPlayer")
				? tag.getUUID("EnergySelectionPlayer") : null;
		projection = (selected || role == Role.CONTROLLER || role == Role.ENERGY_HUB_CONTROLLER
				|| role == Role.IMMERSIVE_TOWER_CONTROLLER)
				&& tag.getBoolean("PlatformProjection");
		projectionPlayer = tag.hasUUID("ProjectionPlayer") ? tag.getUUID("ProjectionPlayer") : null;
		immersiveTowerCards = null;
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER && tag.contains("ImmersiveTowerCards"))
			ContainerHelper.loadAllItems(tag.getCompound("ImmersiveTowerCards"),
					towerCards().getItems(), registries);
		mystic.load(tag.getList("MysticWork", Tag.TAG_COMPOUND));
		// Orders load only on the server; a null level, which happens on the first load, counts as
		// server.
		if (level == null || !level.isClientSide) {
			var materials = tag.getCompound("MysticMaterialOrders");
			materialOrders.load(materials, registries, role == Role.ENERGY_HUB_CONTROLLER);
			materialOrderPlayer = materials.hasUUID("Player") ? materials.getUUID("Player") : null;
		}
		effectsDisabled = tag.getBoolean("PlatformEffectsDisabled");
		formed = false;
		displayWallFront = null;
		assignable = false;
		formation = null;
		energyHub = null;
		immersiveTower = null;
		towerAssignable = false;
		check.reset();
		installedEnergyCards.clear();
		if (role == Role.ENERGY_HUB_CONTROLLER)
			for (var card : tag.getList("EnergyHubInstalledCards", Tag.TAG_COMPOUND))
				ItemStack.parse(registries, card).ifPresent(installedEnergyCards::add);
		energyStats = EnergyHubUpgrades.stats(installedEnergyCards);
		generation.load(tag.getCompound("EnergyHubGeneration"), registries);
		patterns.clear();
		if (isPatternScreen()) {
			ContainerHelper.loadAllItems(tag, patterns, registries);
		}
		projectionItems = null;
		if (role == Role.PROJECTION_SLOT && tag.contains("ProjectionInventory"))
			ContainerHelper.loadAllItems(tag.getCompound("ProjectionInventory"), projectionItems().getItems(),
					registries);
		energyUpgradeItems = null;
		energyAssemblies = role == Role.ENERGY_HUB_UPGRADE ? tag.getInt("EnergyAssemblies") : 0;
		if (role == Role.ENERGY_HUB_UPGRADE && tag.contains("EnergyUpgradeInventory"))
			ContainerHelper.loadAllItems(tag.getCompound("EnergyUpgradeInventory"),
					energyUpgradeItems().getItems(), registries);
		recountPatterns();
	}

	private static Role readRole(CompoundTag tag) {
		return switch (tag.getString("DisplayRole")) {
		case "CONTROLLER" -> Role.CONTROLLER;
		case "PATTERN" -> Role.PATTERN;
		case "PROJECTION_SLOT" -> Role.PROJECTION_SLOT;
		case "ENERGY_HUB_CONTROLLER" -> Role.ENERGY_HUB_CONTROLLER;
		case "ENERGY_HUB_UPGRADE" -> Role.ENERGY_HUB_UPGRADE;
		case "IMMERSIVE_TOWER_CONTROLLER" -> Role.IMMERSIVE_TOWER_CONTROLLER;
		case "IMMERSIVE_TOWER_PATTERN" -> Role.IMMERSIVE_TOWER_PATTERN;
		default -> Role.NONE;
		};
	}

	/**
	 * Client view only. PlatformProjection carries the computed projectionEnabled, not the raw
	 * flag, and tower and mystic values go under separate keys.
	 */
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var tag = new CompoundTag();
		tag.putString("DisplayRole", role.name());
		tag.putBoolean("PlatformFormed", formed);
		tag.putBoolean("PlatformAssignable", assignable);
		if (towerAssignable)
			tag.putBoolean("ImmersiveTowerAssignable", true);
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER) {
			tag.putBoolean("ImmersiveTowerConnected", clientConnected);
			tag.putInt("ImmersiveTowerParallel", towerParallel());
			tag.putInt("ImmersiveTowerDuration", towerDuration());
			if (towerViewRotation != null)
				tag.putString("ImmersiveTowerRotation", towerViewRotation.name());
		}
		tag.putBoolean("PlatformProjection", projectionEnabled());
		if (energyHubSelected)
			tag.putBoolean("EnergyHubSelected", true);
		if (immersiveTowerSelected)
			tag.putBoolean("ImmersiveTowerSelected", true);
		if (role == Role.ENERGY_HUB_CONTROLLER) {
			tag.putLong("EnergyHubBalance", energyBalance);
			tag.putLong("EnergyHubGenerationRate", energyGeneration);
			tag.putBoolean("EnergyHubConnected", energyConnected);
			if (formed)
				tag.putLong("EnergyHubAnimationStart", energyAnimationStart);
		}
		if (displayWallFront != null)
			tag.putString("PlatformWallFront", displayWallFront.getSerializedName());
		if (displayWallFront != null)
			tag.putLong("PlatformRitualStart", ritualAnimationStart);
		tag.putBoolean("PlatformEffectsDisabled", effectsDisabled);
		tag.putInt("UsedPatterns", usedPatterns);
		tag.putLong("MysticIllegal", mysticIllegalSlots);
		if (role == Role.CONTROLLER) {
			if (mystic.visual() != null)
				tag.putString("MysticRitual", mystic.visual().toString());
			tag.putLong("MysticVisualStart", mystic.visualStart());
			tag.putLong("MysticVisualEnd", mystic.visualEnd());
			tag.putInt("MysticParallel", clientParallel);
			tag.putInt("MysticDuration", clientDuration);
			tag.putBoolean("MysticConnected", clientConnected);
			tag.put("MysticMissing", saveIcons(mystic.missing()));
			tag.put("MysticPatternMissing", saveIcons(materialPatternMissing));
		}
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public void onDataPacket(Connection connection,
			ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
		handleUpdateTag(packet.getTag(), registries);
	}

	/**
	 * Sanitises incoming values: a wall front is kept only for a formed controller with a
	 * horizontal direction, the balance is clamped to max capacity, and parallel and duration are
	 * at least 1. The key read for parallel and duration depends on the role.
	 */
	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
		role = readRole(tag);
		formed = tag.getBoolean("PlatformFormed");
		var front = Direction.byName(tag.getString("PlatformWallFront"));
		displayWallFront = formed && role == Role.CONTROLLER && front != null && front.getAxis().isHorizontal()
				? front : null;
		ritualAnimationStart = tag.getLong("PlatformRitualStart");
		effectsDisabled = tag.getBoolean("PlatformEffectsDisabled");
		assignable = tag.getBoolean("PlatformAssignable");
		projection = tag.getBoolean("PlatformProjection");
		immersiveTowerSelected = tag.getBoolean("ImmersiveTowerSelected");
		towerAssignable = tag.getBoolean("ImmersiveTowerAssignable");
		towerViewRotation = null;
		var rotation = tag.getString("ImmersiveTowerRotation");
		for (var candidate : Rotation.values())
			if (candidate.name().equals(rotation))
				towerViewRotation = candidate;
		energyHubSelected = tag.getBoolean("EnergyHubSelected");
		energyBalance = Math.clamp(tag.getLong("EnergyHubBalance"), 0,
				EnergyHubUpgrades.MAX_CAPACITY);
		energyGeneration = Math.max(0, tag.getLong("EnergyHubGenerationRate"));
		energyConnected = tag.getBoolean("EnergyHubConnected");
		energyAnimationStart = tag.getLong("EnergyHubAnimationStart");
		usedPatterns = Math.clamp(tag.getInt("UsedPatterns"), 0, SLOTS);
		mysticIllegalSlots = tag.getLong("MysticIllegal");
		clientRitual = tag.contains("MysticRitual") ? ResourceLocation.tryParse(tag.getString("MysticRitual"))
				: null;
		clientRitualStart = tag.getLong("MysticVisualStart");
		clientRitualEnd = tag.getLong("MysticVisualEnd");
		clientParallel = Math.max(1, tag.getInt(
				role == Role.IMMERSIVE_TOWER_CONTROLLER ? "ImmersiveTowerParallel" : "MysticParallel"));
		clientDuration = Math.max(1, tag.getInt(
				role == Role.IMMERSIVE_TOWER_CONTROLLER ? "ImmersiveTowerDuration" : "MysticDuration"));
		clientConnected = tag.getBoolean(role == Role.IMMERSIVE_TOWER_CONTROLLER
				? "ImmersiveTowerConnected" : "MysticConnected");
		clientMissing = loadIcons(tag.getList("MysticMissing", Tag.TAG_COMPOUND));
		materialPatternMissing = loadIcons(tag.getList("MysticPatternMissing", Tag.TAG_COMPOUND));
	}

	/**
	 * An active job's duration takes priority over the upgrade-based one; it syncs only when any
	 * value changed.
	 */
	private void updateMysticTelemetry() {
		var metrics = projectionMetrics();
		int nextDuration = mystic.activeDuration() > 0 ? mystic.activeDuration()
				: metrics.durationTicks();
		boolean nextConnected = mainNode.isActive();
		if (clientParallel == metrics.parallel() && clientDuration == nextDuration
				&& clientConnected == nextConnected)
			return;
		clientParallel = metrics.parallel();
		clientDuration = nextDuration;
		clientConnected = nextConnected;
		sync();
	}

	/**
	 * Stores only item id and count; components are not kept, so these stacks are icons.
	 */
	private static ListTag saveIcons(List<ItemStack> stacks) {
		var tag = new ListTag();
		for (var stack : stacks) {
			var entry = new CompoundTag();
			entry.putString("Item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
			entry.putInt("Count", stack.getCount());
			tag.add(entry);
		}
		return tag;
	}

	/**
	 * Skips unparsable or unknown ids and returns an immutable copy.
	 */
	private static List<ItemStack> loadIcons(ListTag tag) {
		var stacks = new ArrayList<ItemStack>();
		for (Tag raw : tag) {
			var entry = (CompoundTag) raw;
			var id = ResourceLocation.tryParse(entry.getString("Item"));
			if (id == null)
				continue;
			BuiltInRegistries.ITEM.getOptional(id)
					.ifPresent(item -> stacks.add(new ItemStack(item, entry.getInt("Count"))));
		}
		return List.copyOf(stacks);
	}

	/**
	 * NONE returns null, so getName falls back to the block's description name.
	 */
	@Override
	public Component getCustomName() {
		return switch (role) {
		case NONE -> null;
		case CONTROLLER -> Component.translatable("block.ae2mm.mystic_projection_controller");
		case PATTERN -> Component.translatable("block.ae2mm.mystic_projection_pattern");
		case PROJECTION_SLOT -> Component.translatable("gui.ae2mm.mystic_projection.screen_slot");
		case ENERGY_HUB_CONTROLLER -> Component.translatable("gui.ae2mm.energy_hub.title");
		case ENERGY_HUB_UPGRADE -> Component.translatable("gui.ae2mm.energy_hub.upgrade");
		case IMMERSIVE_TOWER_CONTROLLER -> Component.translatable("block.ae2mm.immersive_tower_controller");
		case IMMERSIVE_TOWER_PATTERN -> Component.translatable("block.ae2mm.immersive_tower_pattern");
		};
	}

	@Override
	public Component getName() {
		var custom = getCustomName();
		return custom == null ? Component.translatable(getBlockState().getBlock().getDescriptionId()) : custom;
	}

	@Override
	public Component getDisplayName() {
		return getName();
	}

	/**
	 * Picks the menu by role; an unassigned display gets the setup menu only while setup can open,
	 * else null.
	 */
	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		if (!canAccess(player))
			return null;
		if (role == Role.ENERGY_HUB_CONTROLLER || role == Role.ENERGY_HUB_UPGRADE)
			return new EnergyHubMenu(containerId, inventory, role == Role.ENERGY_HUB_UPGRADE, this);
		if (role == Role.IMMERSIVE_TOWER_CONTROLLER)
			return new ImmersiveTowerMenu(containerId, inventory, this);
		if (isPatternScreen())
			return new FactoryPatternMenu(ModMenus.AE_MYSTIC_PROJECTION_PATTERN.get(), containerId, inventory,
					patternInventory, this::mysticIllegalSlots);
		if (role == Role.CONTROLLER || role == Role.PROJECTION_SLOT)
			return new MysticProjectionMenu(containerId, inventory, role == Role.PROJECTION_SLOT, this);
		return canOpenSetup() ? new MultiblockDisplayMenu(containerId, inventory, this) : null;
	}

	/**
	 * View over patterns. It holds one item per slot and accepts only while this is a pattern
	 * screen; every change runs patternsChanged.
	 */
	private final Container patternInventory = new Container() {
		@Override
		public int getContainerSize() {
			return SLOTS;
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return usedPatterns == 0;
		}

		@Override
		public ItemStack getItem(int slot) {
			return patterns.get(slot);
		}

		@Override
		public ItemStack removeItem(int slot, int amount) {
			var stack = ContainerHelper.removeItem(patterns, slot, amount);
			if (!stack.isEmpty())
				patternsChanged();
			return stack;
		}

		@Override
		public ItemStack removeItemNoUpdate(int slot) {
			var stack = ContainerHelper.takeItem(patterns, slot);
			if (!stack.isEmpty())
				patternsChanged();
			return stack;
		}

		@Override
		public boolean canPlaceItem(int slot, ItemStack stack) {
			return isPatternScreen() && slot >= 0 && slot < SLOTS
					&& FactoryPatternBlockEntity.acceptsPattern(stack);
		}

		@Override
		public void setItem(int slot, ItemStack stack) {
			if (!isPatternScreen() || slot < 0 || slot >= SLOTS
					|| (!stack.isEmpty() && !canPlaceItem(slot, stack))) {
				return;
			}
			patterns.set(slot, stack.copyWithCount(1));
			patternsChanged();
		}

		@Override
		public void setChanged() {
			patternsChanged();
		}

		@Override
		public boolean stillValid(Player player) {
			return isPatternScreen() && canAccess(player);
		}

		@Override
		public void clearContent() {
			patterns.clear();
			patternsChanged();
		}
	};

	/**
	 * Terminal view over patternInventory. Placement also needs the screen to be visible in the
	 * terminal, and notifications run patternsChanged.
	 */
	private final InternalInventory terminalPatterns = new InternalInventory() {
		@Override
		public int size() {
			return SLOTS;
		}

		@Override
		public int getSlotLimit(int slot) {
			return 1;
		}

		@Override
		public ItemStack getStackInSlot(int slot) {
			return patternInventory.getItem(slot);
		}

		@Override
		public boolean isItemValid(int slot, ItemStack stack) {
			return isVisibleInTerminal() && patternInventory.canPlaceItem(slot, stack);
		}

		@Override
		public void setItemDirect(int slot, ItemStack stack) {
			patternInventory.setItem(slot, stack);
		}

		@Override
		public void sendChangeNotification(int slot) {
			patternsChanged();
		}
	};
}
