/*
 * Runs the adaptive compact factory end to end in a test world. The static helpers are shared with
 * the rules tests: factory places a powered machine, automation fetches the machine's item handler
 * for one face, and cutter registers a recipe for the circuit cutter. Each test puts a core item
 * into the MACHINE slot and feeds inputs through the top face or a menu. It then ticks the world
 * and checks network storage, the OUTPUT slot, the menu state or the quota counters.
 */
package com.zendetor;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.KeyCounter;
import appeng.core.definitions.AEItems;

import com.fish_dan_.data_energistics.integration.ae.ae2.key.DataFlowKey;
import com.glodblock.github.extendedae.recipe.CircuitCutterRecipe;
import com.glodblock.github.glodium.recipe.stack.IngredientStack;
import com.moakiee.ae2lt.item.ResearchNoteItem;
import com.zendetor.adaptive.FakeQuotaData;
import com.zendetor.adaptive.FakeTier;
import com.zendetor.adaptive.ResearchNoteDecoder;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AdaptiveFactoryJobTest {
    /** A factory on a grid of its own, with a second factory above so its node has a connection. */
    static AdaptiveCompactFactoryBlockEntity factory(ServerPlayer owner) {
        var pos = TestWorld.freeSpot();
        AdaptiveCompactFactoryBlockEntity machine = TestWorld.place("ae_adaptive_compact_factory", pos, owner);
        TestWorld.place("ae_adaptive_compact_factory", pos.above(), owner);
        // Power is given before any core is inserted, so every later test starts with an energised
        // machine.
        TestWorld.power(machine, 10_000_000);
        return machine;
    }

    static IItemHandler automation(AdaptiveCompactFactoryBlockEntity machine, Direction side) {
        // Returns the item handler the block exposes on that face. The tests insert inputs through
        // UP and take the output through DOWN.
        return TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, machine.getBlockPos(), side);
    }

    static Item cutter() {
        Item cutter = TestWorld.item("extendedae:circuit_cutter");
        // As a side effect, this adds a recipe turning one oak log into four sticks. Callers must
        // therefore call cutter() before inserting logs, or the cutter has nothing to match.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("extendedae:cutter/sticks"),
                new CircuitCutterRecipe(IngredientStack.of(Ingredient.of(Items.OAK_LOG), 1), new ItemStack(Items.STICK, 4))));
        return cutter;
    }

    @Test
    void flawedCoreRunsItsFakeRecipeOneCopyABatchIntoTheNetworkAndCountsTheQuota() {
        var clay = ResourceLocation.parse("ae2mm:fake/clay_from_1");
        var quota = FakeQuotaData.get(TestWorld.host().server());
        // The quota is read before the machine exists, so the final check measures only the
        // batches run here.
        int quotaBefore = quota.remaining(FakeTier.FLAWED, clay);
        var machine = factory(TestWorld.player());
        var storage = machine.getMainNode().getGrid().getStorageService().getInventory();
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_FLAWED_FAKE.get()));
        var inputs = automation(machine, Direction.UP);
        inputs.insertItem(0, new ItemStack(Items.DIRT, 16), false);
        inputs.insertItem(1, new ItemStack(Items.SUGAR, 2), false);
        // Two batches are expected. After 85 ticks the network holds 8 clay. After 80 more it
        // holds 16, and two quota copies have been used: one per batch.
        TestWorld.tick(85);
        assertEquals(8, storage.getAvailableStacks().get(AEItemKey.of(Items.CLAY)));
        TestWorld.tick(80);
        assertEquals(16, storage.getAvailableStacks().get(AEItemKey.of(Items.CLAY)));
        assertEquals(quotaBefore - 2, quota.remaining(FakeTier.FLAWED, clay));
    }

    @Test
    void twoCircuitCuttersCutTwoCopiesOfTheirRecipeABatch() {
        var machine = factory(TestWorld.player());
        // A stack of two cutters runs two copies per batch. Each copy turns 1 log into 4 sticks,
        // so 2 logs give 8 sticks and leave input slot 0 empty.
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(cutter(), 2));
        automation(machine, Direction.UP).insertItem(0, new ItemStack(Items.OAK_LOG, 2), false);
        TestWorld.tick(85);
        assertTrue(machine.getItem(AdaptiveCompactFactoryBlockEntity.OUTPUT).is(Items.STICK));
        assertEquals(8, machine.getItem(AdaptiveCompactFactoryBlockEntity.OUTPUT).getCount());
        assertTrue(machine.getItem(0).isEmpty());
    }

    @Test
    void decryptButtonRevealsTheResearchNoteMaterialsOverItsDuration() {
        var id = ResourceLocation.parse("ae2lt:research_note");
        // Reuses the research note item if the registry already has it, and registers one
        // otherwise, so the test works either way.
        Item noteItem = BuiltInRegistries.ITEM.getOptional(id)
                .orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, id, new ResearchNoteItem(new Item.Properties())));
        List<Item> materials = List.of(Items.DIRT, Items.SAND, Items.GRAVEL, Items.CLAY, Items.STONE,
                Items.COAL, Items.FLINT, Items.SUGAR, Items.BRICK);
        var note = new ItemStack(noteItem);
        // The note carries nine material ids and a false flag. The final assertion expects them
        // revealed in this same order.
        note.set(ResearchNoteItem.DATA, new ResearchNoteItem.ResearchNoteData(false,
                materials.stream().map(BuiltInRegistries.ITEM::getKey).toList()));
        var owner = TestWorld.player();
        var machine = factory(owner);
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, note);
        TestWorld.use(owner, machine.getBlockPos());
        var menu = (AdaptiveCompactFactoryMenu) owner.containerMenu;
        assertTrue(menu.clickMenuButton(owner, AdaptiveCompactFactoryMenu.DECRYPT));
        TestWorld.tick(ResearchNoteDecoder.DURATION / 2);
        // Halfway through the decoder's duration, six of the nine materials are expected to be
        // visible.
        assertEquals(6, menu.researchMaterials().size());
        TestWorld.tick(ResearchNoteDecoder.DURATION / 2);
        assertTrue(menu.researchComplete());
        assertEquals(materials, menu.researchMaterials().stream().map(ItemStack::getItem).toList());
    }

    @Test
    void realCoreStorageViewTakesItemsAndDataFlowButGivesNoDataFlowBack() {
        var machine = factory(TestWorld.player());
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_REAL.get()));
        var view = TestWorld.level().getCapability(AECapabilities.ME_STORAGE, machine.getBlockPos(), Direction.UP);
        var source = IActionSource.empty();
        // The storage view accepts all 10 eggs but releases none of them.
        assertEquals(10, view.insert(AEItemKey.of(Items.EGG), 10, Actionable.MODULATE, source));
        assertEquals(0, view.extract(AEItemKey.of(Items.EGG), 10, Actionable.MODULATE, source));
        // Data flow is accepted the same way whether simulated or executed. The 500 can never be
        // extracted, yet the view still lists it beside the eggs.
        assertEquals(500, view.insert(DataFlowKey.of(), 500, Actionable.SIMULATE, source));
        assertEquals(500, view.insert(DataFlowKey.of(), 500, Actionable.MODULATE, source));
        assertEquals(0, view.extract(DataFlowKey.of(), 500, Actionable.MODULATE, source));
        var shown = new KeyCounter();
        view.getAvailableStacks(shown);
        assertEquals(500, shown.get(DataFlowKey.of()));
        assertEquals(10, shown.get(AEItemKey.of(Items.EGG)));
    }

    @Test
    void sneakRightClickWithSpeedCardsFillsTheFourUpgradeSlotsAndShortensTheBatch() {
        var owner = TestWorld.player();
        var machine = factory(owner);
        var pos = machine.getBlockPos();
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AEItems.SPEED_CARD.asItem(), 5));
        owner.setShiftKeyDown(true);
        // Five speed cards are held and four are taken into the four upgrade slots, leaving one in
        // hand. The batch duration then drops to 40.
        assertEquals(InteractionResult.CONSUME, TestWorld.click(owner, InteractionHand.MAIN_HAND, pos, Direction.UP));
        assertEquals(1, owner.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        assertEquals(40, machine.duration());
    }

    @Test
    void exportAndSideButtonsOpenTheBottomFaceForTakingTheOutput() {
        var owner = TestWorld.player();
        var machine = factory(owner);
        machine.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(cutter()));
        automation(machine, Direction.UP).insertItem(0, new ItemStack(Items.OAK_LOG), false);
        TestWorld.tick(85);
        var below = automation(machine, Direction.DOWN);
        // Before any side is configured, the bottom face yields nothing, even in a simulated pull.
        assertTrue(below.extractItem(AdaptiveCompactFactoryBlockEntity.OUTPUT, 64, true).isEmpty());
        TestWorld.use(owner, machine.getBlockPos());
        var menu = owner.containerMenu;
        // Button 0 is pressed first. After that, the config page is opened, the bottom side is
        // chosen, and the test returns to the main page, in that order. Only then does the bottom
        // face release the 4 sticks.
        assertTrue(menu.clickMenuButton(owner, 0));
        assertTrue(menu.clickMenuButton(owner, AdaptiveCompactFactoryMenu.CONFIG_PAGE));
        assertTrue(menu.clickMenuButton(owner, InfusionOutputSide.BOTTOM.buttonId()));
        assertTrue(menu.clickMenuButton(owner, AdaptiveCompactFactoryMenu.MAIN_PAGE));
        assertEquals(4, below.extractItem(AdaptiveCompactFactoryBlockEntity.OUTPUT, 64, false).getCount());
    }
}
