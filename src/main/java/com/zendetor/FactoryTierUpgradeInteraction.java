/*
 * Handles right-clicks with tier installer items. A factory or Mekanism installer used on a
 * machine inside a factory structure is cancelled with a message, so only the controller takes
 * upgrades. A factory installer used on a controller passes permission checks and then upgrade: it
 * refreshes the structure, builds a plan, prepares one replacement per change, commits through a
 * check that also consumes the installer, and finishes the replacements. The lowercased result
 * name selects the message shown in the action bar.
 */
package com.zendetor;

import com.zendetor.factory.FactoryMachineTiers;
import com.zendetor.factory.FactoryRecipes;
import com.zendetor.factory.FactoryStructures;
import com.zendetor.factory.FactoryTierUpgradePlan;
import com.zendetor.integration.FactoryMachineReplacement;
import com.zendetor.structure.MultiblockChunks;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FactoryTierUpgradeInteraction {
    private FactoryTierUpgradeInteraction() {
    }

    @SuppressWarnings("deprecation")
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        ItemStack held = event.getItemStack();
        var itemId = BuiltInRegistries.ITEM.getKey(held.getItem());
        // Null for items that are not factory tier installers.
        var tier = FactoryMachineTiers.installer(itemId);
        // Only factory tier installers and Mekanism tier installers are handled here.
        if (tier == null
                && !(itemId.getNamespace().equals("mekanism")
                && itemId.getPath().endsWith("_tier_installer"))) {
            return;
        }
        // Structure membership is tested only on the server, so on the client such a click falls
        // through to the later checks.
        if (event.getLevel() instanceof ServerLevel server
                && targetsStructureMachine(server, event.getPos())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            event.getEntity().displayClientMessage(Component.translatable(
                    "gui.ae2mm.factory_upgrade.controller_only"), true);
            return;
        }

        // Mekanism installers that did not hit a structure machine keep their normal behaviour.
        if (tier == null) return;
        if (!(event.getLevel().getBlockEntity(event.getPos())
                instanceof FactoryControllerBlockEntity controller)) return;
        Player player = event.getEntity();
        // Spectators, players who cannot build, and denied positions or faces return quietly and
        // leave the event uncancelled.
        if (player.isSpectator()
                || !player.getAbilities().mayBuild
                || !event.getLevel().mayInteract(player, event.getPos())
                || !player.mayUseItemAt(event.getPos(), event.getHitVec().getDirection(), held)) return;

        if (event.getLevel() instanceof ServerLevel level) {
            var result = upgrade(level, controller, player, held, tier);
            // For example, SUCCESS becomes the key gui.ae2mm.factory_upgrade.success, with the
            // tier's name and cost as arguments.
            player.displayClientMessage(Component.translatable(
                            "gui.ae2mm.factory_upgrade." + result.name().toLowerCase(Locale.ROOT),
                            Component.translatable(tier.translationKey()), tier.cost()),
                    true);
        }
        // Cancelled on both sides so the item's own use does not also run. sidedSuccess gives
        // SUCCESS on the client and CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
    }

    private static FactoryTierUpgradePlan.Result upgrade(
            ServerLevel level,
            FactoryControllerBlockEntity controller,
            Player player,
            ItemStack held,
            FactoryMachineTiers.Tier tier
    ) {
        // Refreshing first makes processor and formation reflect the current world before
        // planning.
        FactoryStructures.refresh(controller);
        var engine = controller.processor();
        var formation = controller.formation();
        if (engine == null || formation == null) return FactoryTierUpgradePlan.Result.NOT_FORMED;
        var view = FactoryStructures.view(level);
        var plan = FactoryTierUpgradePlan.plan(
                view, formation, tier, held.getCount(), engine.hasWork(),
                BuiltInRegistries.BLOCK::containsKey, engine.paidTiers());
        if (plan.result() != FactoryTierUpgradePlan.Result.SUCCESS) return plan.result();
        // Replacement needs Mekanism; without it, a successful plan ends as NO_TARGET.
        if (!ModList.get().isLoaded("mekanism")) return FactoryTierUpgradePlan.Result.NO_TARGET;

        var replacements = new ArrayList<FactoryMachineReplacement>();
        for (var change : plan.changes()) {
            // Each change position is checked in turn. Any failure returns ACCESS, later positions
            // are not processed, and commit is never reached.
            if (!level.mayInteract(player, change.pos())
                    || !player.mayUseItemAt(change.pos(), eventFace(controller), held)
                    || !FactoryMachineReplacement.accessible(level, change.pos(), player)) {
                return FactoryTierUpgradePlan.Result.ACCESS;
            }
            try {
                var replacement = FactoryMachineReplacement.prepare(level, change);
                if (replacement == null) return FactoryTierUpgradePlan.Result.FAILED;
                replacements.add(replacement);
            } catch (RuntimeException ex) {
                ZendeTor.LOGGER.warn("Cannot prepare factory machine upgrade at {}",
                        change.pos(), ex);
                return FactoryTierUpgradePlan.Result.FAILED;
            }
        }

        // The check runs left to right: consumeTierInstaller is called only if the formation is
        // unchanged and the effective tier for the payment bit equals the requested tier. If
        // commit returns false, the result is FAILED.
        if (!FactoryTierUpgradePlan.commit(replacements, () -> formation.equals(controller.formation())
                && FactoryMachineTiers.effective(view, formation, tier.paymentBit()) == tier
                && engine.consumeTierInstaller(tier, held))) {
            return FactoryTierUpgradePlan.Result.FAILED;
        }
        // finish runs only after a successful commit, followed by recipe invalidation and a fresh
        // structure refresh.
        replacements.forEach(FactoryMachineReplacement::finish);
        FactoryRecipes.invalidate();
        FactoryStructures.refresh(controller);
        return FactoryTierUpgradePlan.Result.SUCCESS;
    }

    private static boolean targetsStructureMachine(ServerLevel level, BlockPos pos) {
        if (MultiblockChunks.isFactoryMachine(level, pos)) return true;
        if (!ModList.get().isLoaded("mekanism")) return false;
        // When the clicked block is not itself a factory machine, the position from boundingMaster
        // is tested instead.
        var main = FactoryMachineReplacement.boundingMaster(level, pos);
        return main != null && MultiblockChunks.isFactoryMachine(level, main);
    }

    private static Direction eventFace(FactoryControllerBlockEntity controller) {
        // The controller's facing, not the face that was clicked, is the side passed to
        // mayUseItemAt for every change position.
        return controller.getBlockState().getValue(FactoryComponentBlock.FACING);
    }
}
