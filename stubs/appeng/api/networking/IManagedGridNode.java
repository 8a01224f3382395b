// Stand-in for AE2's IManagedGridNode: a block entity's handle on its grid node (setup, create/destroy, state, NBT).
package appeng.api.networking;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public interface IManagedGridNode {
    IManagedGridNode setFlags(GridFlags... flags);

    IManagedGridNode setExposedOnSides(Set<Direction> sides);

    IManagedGridNode setIdlePowerUsage(double usagePerTick);

    IManagedGridNode setInWorldNode(boolean inWorld);

    IManagedGridNode setTagName(String tagName);

    IManagedGridNode setVisualRepresentation(ItemLike item);

    IManagedGridNode setVisualRepresentation(ItemStack item);

    <T> IManagedGridNode addService(Class<T> serviceClass, T service);

    void setOwningPlayer(Player player);

    /** Creates the node in the world and connects it to adjacent nodes. */
    void create(Level level, BlockPos pos);

    void destroy();

    /** The node, or null before create() and after destroy(). */
    IGridNode getNode();

    IGrid getGrid();

    boolean isReady();

    boolean isOnline();

    boolean isActive();

    boolean ifPresent(Consumer<IGrid> action);

    boolean ifPresent(BiConsumer<IGrid, IGridNode> action);

    void saveToNBT(CompoundTag tag);

    void loadFromNBT(CompoundTag tag);
}
