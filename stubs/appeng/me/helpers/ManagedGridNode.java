// Stand-in for AE2's ManagedGridNode: holds a machine's node settings and creates, updates and saves its node.
package appeng.me.helpers;

import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;
import appeng.me.GridNode;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class ManagedGridNode implements IManagedGridNode {
    private final Object owner;
    private final IGridNodeListener<?> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final EnumSet<GridFlags> flags = EnumSet.noneOf(GridFlags.class);
    private Set<Direction> exposedSides = EnumSet.allOf(Direction.class);
    private boolean inWorld;
    private double idlePowerUsage = 1.0;
    private String tagName = "gn";
    private UUID owningPlayer;
    private GridNode node;

    public <T> ManagedGridNode(T owner, IGridNodeListener<? super T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    private void checkNotCreated() {
        if (node != null) throw new IllegalStateException("Node already created");
    }

    @Override
    public IManagedGridNode setFlags(GridFlags... newFlags) {
        checkNotCreated();
        flags.clear();
        for (GridFlags flag : newFlags) flags.add(flag);
        return this;
    }

    @Override
    public IManagedGridNode setExposedOnSides(Set<Direction> sides) {
        exposedSides = sides.isEmpty() ? EnumSet.noneOf(Direction.class) : EnumSet.copyOf(sides);
        if (node != null) node.setExposedOnSides(exposedSides);
        return this;
    }

    @Override
    public IManagedGridNode setIdlePowerUsage(double usagePerTick) {
        // Once the node exists this stub throws here, unlike AE2, which allows the idle usage to
        // be changed on a created node and passes the new value on to it.
        checkNotCreated();
        this.idlePowerUsage = usagePerTick;
        return this;
    }

    @Override
    public IManagedGridNode setInWorldNode(boolean inWorld) {
        checkNotCreated();
        this.inWorld = inWorld;
        return this;
    }

    @Override
    public IManagedGridNode setTagName(String tagName) {
        this.tagName = tagName;
        return this;
    }

    /** The node's look only matters to drawn tooltips and terminals, which are not rebuilt. */
    @Override
    public IManagedGridNode setVisualRepresentation(ItemLike item) {
        return this;
    }

    @Override
    public IManagedGridNode setVisualRepresentation(ItemStack item) {
        return this;
    }

    @Override
    public <T> IManagedGridNode addService(Class<T> serviceClass, T service) {
        checkNotCreated();
        services.put(serviceClass, service);
        return this;
    }

    @Override
    public void setOwningPlayer(Player player) {
        setOwningPlayerId(player == null ? null : player.getUUID());
    }

    private void setOwningPlayerId(UUID profileId) {
        this.owningPlayer = profileId;
        if (node != null) node.setOwningPlayer(profileId);
    }

    @Override
    public void create(Level level, BlockPos pos) {
        checkNotCreated();
        node = new GridNode(owner, listener, services, flags, exposedSides, inWorld, idlePowerUsage, owningPlayer);
        node.markReady(level, pos);
    }

    @Override
    public void destroy() {
        if (node == null) return;
        GridNode old = node;
        node = null;
        old.destroy();
    }

    @Override
    public IGridNode getNode() {
        return node;
    }

    @Override
    public IGrid getGrid() {
        return node == null ? null : node.getGrid();
    }

    @Override
    public boolean isReady() {
        return node != null;
    }

    @Override
    public boolean isOnline() {
        return node != null && node.isOnline();
    }

    @Override
    public boolean isActive() {
        return node != null && node.isActive();
    }

    @Override
    public boolean ifPresent(Consumer<IGrid> action) {
        IGrid grid = getGrid();
        if (grid == null) return false;
        action.accept(grid);
        return true;
    }

    @Override
    public boolean ifPresent(BiConsumer<IGrid, IGridNode> action) {
        IGrid grid = getGrid();
        if (grid == null) return false;
        action.accept(grid, node);
        return true;
    }

    @Override
    public void saveToNBT(CompoundTag tag) {
        if (owningPlayer == null) {
            tag.remove(tagName);
            return;
        }
        CompoundTag data = new CompoundTag();
        data.putUUID("owner", owningPlayer);
        tag.put(tagName, data);
    }

    @Override
    public void loadFromNBT(CompoundTag tag) {
        if (!tag.contains(tagName, Tag.TAG_COMPOUND)) return;
        CompoundTag data = tag.getCompound(tagName);
        if (data.hasUUID("owner")) setOwningPlayerId(data.getUUID("owner"));
    }
}
