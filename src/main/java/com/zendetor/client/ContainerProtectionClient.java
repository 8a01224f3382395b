/*
 * Keeps a client-side protection preview for the block-entity block under the crosshair and uses
 * it to hold back attacks. Each client tick, observe() finds the target, clears cached data when
 * the level or block state changes, and sends any query PREVIEW produces to the server. A blocked
 * attack is canceled, and when PREVIEW still needs a verdict the click and its face are
 * remembered. reply() then drops that click on denial or restarts block breaking on approval. All
 * state is static and is reset on logout or when the tracked level unloads.
 */
package com.zendetor.client;

import com.zendetor.protection.ProtectionNetwork;
import com.zendetor.protection.ProtectionPreview;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "ae2mm",
        value = Dist.CLIENT)
public final class ContainerProtectionClient
{
    private static final ProtectionPreview PREVIEW = new ProtectionPreview();

    /**
     * This is the level the tracked state belongs to; observe() clears everything when mc.level
     * differs from it.
     */
    private static ClientLevel level;
    /**
     * Compared by identity, so any change of state at the target, or losing the target, clears the
     * preview's target.
     */
    private static BlockState observedState;
    /**
     * An attack held back until the server answers. It is cleared when the crosshair leaves it,
     * the level changes, enablement flips, or a denial arrives.
     */
    private static ProtectionPreview.Target pendingClick;
    private static Direction pendingFace;
    /**
     * Client tick counter used as PREVIEW's clock. It is incremented before each tick's
     * observation.
     */
    private static long ticks;

    private ContainerProtectionClient()
    {
    }

    /**
     * Drops any held click when the enabled flag flips, so a click made under the old setting
     * cannot be resumed.
     */
    public static void state(ProtectionNetwork.State state)
    {
        if (PREVIEW.enabled() != state.enabled())
            pendingClick = null;
        PREVIEW.enabled(state.enabled());
    }

    /**
     * Returns null while a screen is open, in spectator mode, or when the crosshair is not on a
     * block that has a block entity. observe() and attack() therefore act only on such blocks.
     */
    private static ProtectionPreview.Target target(Minecraft mc)
    {
        if (mc.player == null || mc.level == null || mc.gameMode == null
                || mc.screen != null || mc.player.isSpectator()
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK)
            return null;
        if (!mc.level.getBlockState(hit.getBlockPos()).hasBlockEntity())
            return null;
        return new ProtectionPreview.Target(mc.level.dimension().location(),
                hit.getBlockPos().immutable());
    }

    private static ProtectionPreview.Target observe(Minecraft mc)
    {
        if (level != mc.level)
        {
            // A new client level invalidates all tracked state.
            level = mc.level;
            observedState = null;
            pendingClick = null;
            PREVIEW.clearTarget();
        }

        var current = target(mc);
        var state = current == null ? null : mc.level.getBlockState(current.pos());
        if (observedState != state)
        {
            PREVIEW.clearTarget();
            observedState = state;
        }
        if (pendingClick != null && !pendingClick.equals(current))
            pendingClick = null;

        // PREVIEW decides whether a server query is due for this target and tick; null means
        // nothing is sent.
        var query = PREVIEW.observe(current, ticks);
        if (query != null)
            PacketDistributor.sendToServer(query);
        return current;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Pre event)
    {
        ticks++;
        observe(Minecraft.getInstance());
    }

    /**
     * Highest priority, so the attack is judged before other listeners. An attack another listener
     * already canceled is left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered event)
    {
        if (event.isCanceled() || !event.isAttack() || !PREVIEW.enabled())
            return;

        var mc = Minecraft.getInstance();
        var current = observe(mc);
        if (current == null || !PREVIEW.blocks(current, ticks))
            return;

        // Cancels the input and its automatic swing, stops any breaking in progress, and clears
        // the crack overlay with progress -1. It then swings the main hand directly, so the player
        // still sees a reaction.
        event.setCanceled(true);
        event.setSwingHand(false);
        mc.gameMode.stopDestroyBlock();
        mc.level.destroyBlockProgress(mc.player.getId(), current.pos(), -1);
        mc.player.swing(InteractionHand.MAIN_HAND);
        // The click is remembered only if a verdict is still needed. Otherwise the attack simply
        // stays canceled.
        if (!PREVIEW.needsVerdict(ticks))
            return;
        pendingClick = current;
        pendingFace = ((BlockHitResult) mc.hitResult).getDirection();
    }

    public static void reply(ProtectionNetwork.Reply reply)
    {
        var mc = Minecraft.getInstance();
        var current = observe(mc);
        // Replies PREVIEW does not accept, or replies for any position other than the current
        // target, change nothing here.
        if (!PREVIEW.accept(reply, ticks))
            return;

        if (current == null || !current.dimension().equals(reply.dimension())
                || !current.pos().equals(reply.pos()))
            return;

        if (reply.denied())
        {
            pendingClick = null;
            mc.gameMode.stopDestroyBlock();
            mc.level.destroyBlockProgress(mc.player.getId(), current.pos(), -1);
        }
        else if (current.equals(pendingClick))
        {
            var face = pendingFace;
            pendingClick = null;
            // Resume the held-back click only while no item is in use.
            if (!mc.player.isUsingItem())
            {
                mc.gameMode.startDestroyBlock(current.pos(), face);
                // If the attack key is already released, the restarted break stops at once, acting
                // as a single click.
                if (!mc.options.keyAttack.isDown())
                    mc.gameMode.stopDestroyBlock();
            }
        }
    }

    /**
     * pendingFace is left as is; it is only read together with a matching pendingClick, which is
     * cleared here.
     */
    private static void reset()
    {
        PREVIEW.reset();
        level = null;
        observedState = null;
        pendingClick = null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        reset();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event)
    {
        // Only an unload of the tracked level resets; unloads of other levels are ignored.
        if (event.getLevel() == level)
            reset();
    }
}
