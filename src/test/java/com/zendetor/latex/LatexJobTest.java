/*
 * Checks the latex extraction processor in its two modes and with a speed addon. Setup registers
 * an industrialforegoing:latex fluid if none exists, looks up dry rubber, binds the log tag to oak
 * logs and adds an oak-log extractor recipe yielding latex. After the first menu button, the
 * machine draws a log and water from ME storage and returns rubber and spare latex. After the
 * second, with input supplied through its block capabilities, it sends all latex to ME and makes
 * no rubber.
 */
package com.zendetor.latex;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;

import com.buuz135.industrial.recipe.FluidExtractorRecipe;
import com.zendetor.LatexExtractionProcessorBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LatexJobTest {
    /**
     * Set once in setup: either the fluid already registered under the latex id or the one
     * registered there.
     */
    private static Fluid latex;
    private static Item dryRubber;

    @BeforeAll
    static void industrialForegoingData() {
        var latexId = ResourceLocation.parse("industrialforegoing:latex");
        // A minimal fluid that treats every state as a source, registered only when the id is
        // still free.
        latex = BuiltInRegistries.FLUID.getOptional(latexId).orElseGet(() -> Registry.register(BuiltInRegistries.FLUID, latexId, new Fluid() {
            @Override
            public boolean isSource(FluidState state) {
                return true;
            }
        }));
        dryRubber = TestWorld.item("industrialforegoing:dryrubber");
        // Binds the logs tag to oak logs alone.
        BuiltInRegistries.ITEM.bindTag(ItemTags.LOGS, List.of(Items.OAK_LOG));
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("industrialforegoing:fluid_extractor/oak"),
                new FluidExtractorRecipe(Ingredient.of(Items.OAK_LOG), new FluidStack(latex, 1), false)));
    }

    @Test
    void passiveModePullsLogsAndWaterFromMeAndSendsRubberToMe() {
        var owner = TestWorld.player();
        LatexExtractionProcessorBlockEntity machine = TestWorld.place("ae_latex_extraction_processor", TestWorld.freeSpot(), owner);
        var grid = TestWorld.power(machine, 1_000_000);
        var storage = grid.getStorageService().getInventory();
        var source = IActionSource.empty();
        // One log and 500 water in ME storage are all the machine can draw.
        storage.insert(AEItemKey.of(Items.OAK_LOG), 1, Actionable.MODULATE, source);
        storage.insert(AEFluidKey.of(Fluids.WATER), 500, Actionable.MODULATE, source);
        TestWorld.use(owner, machine.getBlockPos());
        owner.containerMenu.clickMenuButton(owner, 10);
        TestWorld.tick(1500);

        // One log becomes one dry rubber and 1000 latex in ME, while the machine keeps 1000 - 75 =
        // 925 latex in its own tank.
        assertEquals(1, storage.getAvailableStacks().get(AEItemKey.of(dryRubber)));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.OAK_LOG)));
        assertEquals(1000, storage.getAvailableStacks().get(AEFluidKey.of(latex)));
        assertEquals(1000 - 75, machine.latex());
        // Energy is counted over grid and machine buffer together, so only spending lowers the
        // total; 8000 must be gone.
        assertEquals(1_000_000 - 8000, grid.getEnergyService().getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void latexModeSendsAllTheLatexToMeAndMakesNoRubber() {
        var owner = TestWorld.player();
        LatexExtractionProcessorBlockEntity machine = TestWorld.place("ae_latex_extraction_processor", TestWorld.freeSpot(), owner);
        var storage = TestWorld.power(machine, 1_000_000).getStorageService().getInventory();
        var level = TestWorld.level();
        var pos = machine.getBlockPos();
        // Here the log and water go in through the top face's item and fluid capabilities instead
        // of through ME.
        level.getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP).insertItem(0, new ItemStack(Items.OAK_LOG), false);
        level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)
                .fill(new FluidStack(Fluids.WATER, 500), IFluidHandler.FluidAction.EXECUTE);
        TestWorld.use(owner, pos);
        owner.containerMenu.clickMenuButton(owner, 11);
        TestWorld.tick(1300);

        // All 2000 latex reaches ME and the machine's latex tank is empty, while its 500 water is
        // untouched.
        assertEquals(2000, storage.getAvailableStacks().get(AEFluidKey.of(latex)));
        assertEquals(0, machine.latex());
        assertEquals(500, machine.water());
        // Both slots empty means the log was taken but no rubber was made.
        assertTrue(machine.output().isEmpty() && machine.input().isEmpty());
    }

    @Test
    void theBaseModsTierOneSpeedAddonFitsAnUpgradeSlotAndSpeedsRubberUp() {
        LatexExtractionProcessorBlockEntity machine = TestWorld.place("ae_latex_extraction_processor", TestWorld.freeSpot(), TestWorld.player());
        var addon = new ItemStack(TestWorld.item("industrialforegoing:speed_addon_1"));
        // Slot 2 must accept the tier-one speed addon; once it is in place, the rubber cycle takes
        // 152 ticks.
        assertTrue(LatexUpgrades.accepts(machine, 2, addon));
        machine.setItem(2, addon);
        assertEquals(152, LatexUpgrades.stats(machine).ticks(true));
    }
}
