/*
 * Registers Ex Deorum sieve recipes that drop exactly one item per sifted block, reloads server
 * resources, and runs an ae_sieve on a powered grid. One batch is expected to sift up to 80 blocks
 * across the input slots for a single energy fee. Material chosen from the client's list is pulled
 * from ME into the inputs. Meshes from another mod and hand-only recipes are rejected. Direct mode
 * sends drops into ME instead of the output slots. The tests treat slots 0 up to INPUTS as inputs
 * and OUTPUT up to TOOL as outputs, with the mesh in TOOL.
 */
package com.zendetor.sieve;

import appeng.api.config.Actionable;
import appeng.api.config.PowerUnit;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.SieveBlockEntity;
import com.zendetor.SieveMenu;
import com.zendetor.TestWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import thedarkcolour.exdeorum.recipe.sieve.SieveRecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SieveJobTest {
    static void sieveRecipe(String id, Item material, Item mesh, Item drop) {
        sieveRecipe(id, material, mesh, drop, false);
    }

    static void sieveRecipe(String id, Item material, Item mesh, Item drop, boolean byHandOnly) {
        var server = TestWorld.host().server();
        // Each recipe needs its material and mesh and gives one drop through
        // ConstantValue.exactly(1); byHandOnly is passed through as given.
        server.getRecipeManager().add(new RecipeHolder<>(ResourceLocation.fromNamespaceAndPath("exdeorum", id),
                new SieveRecipe(Ingredient.of(material), Ingredient.of(mesh), new ItemStack(drop),
                        ConstantValue.exactly(1), byHandOnly, false)));
        server.reloadResources();
    }

    /**
     * Sums the stack sizes of item over slots from up to but not including to; other items in the
     * range are ignored.
     */
    static int count(SieveBlockEntity machine, Item item, int from, int to) {
        int total = 0;
        for (int slot = from; slot < to; slot++) if (machine.getItem(slot).is(item)) total += machine.getItem(slot).getCount();
        return total;
    }

    @Test
    void gravelOnAStringMeshSiftsEightyAtOnceIntoFlint() {
        var mesh = TestWorld.item("exdeorum:string_mesh");
        sieveRecipe("sieve/gravel/flint", Items.GRAVEL, mesh, Items.FLINT);
        SieveBlockEntity machine = TestWorld.place("ae_sieve", TestWorld.freeSpot(), TestWorld.player());
        var energy = TestWorld.power(machine, 1_000_000).getEnergyService();
        machine.setItem(0, new ItemStack(Items.GRAVEL, 64));
        // 100 gravel split 64 and 36 over two input slots; one batch takes 80, drawing on both
        // slots, which leaves 20 and yields 80 flint.
        machine.setItem(1, new ItemStack(Items.GRAVEL, 36));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(mesh));
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        assertEquals(80, count(machine, Items.FLINT, SieveBlockEntity.OUTPUT, SieveBlockEntity.TOOL));
        assertEquals(20, count(machine, Items.GRAVEL, 0, SieveBlockEntity.INPUTS));
        // Grid storage plus the machine's own buffer together fell by exactly one FEE_FE,
        // converted to AE, for the whole batch of 80.
        assertEquals(1_000_000 - PowerUnit.FE.convertTo(PowerUnit.AE, SieveBlockEntity.FEE_FE),
                energy.getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void materialPickedFromTheSentChoicesIsPulledFromME() {
        var mesh = TestWorld.item("exdeorum:flint_mesh");
        sieveRecipe("sieve/sand/clay", Items.SAND, mesh, Items.CLAY_BALL);
        var client = HostExample.loadClient();
        var spot = TestWorld.freeSpot();
        SieveBlockEntity machine = TestWorld.place("ae_sieve", spot, client.player());
        var storage = TestWorld.power(machine, 1_000_000).getStorageService().getInventory();
        storage.insert(AEItemKey.of(Items.SAND), 100, Actionable.MODULATE, IActionSource.empty());
        TestWorld.use(client.player(), spot);
        SieveMenu menu = TestWorld.clientMenu();
        var gameMode = Minecraft.getInstance().gameMode;
        menu.requestSelector();
        // requestSelector is called on the client menu first, and then the SELECT button goes to
        // the server through the client game mode.
        gameMode.handleInventoryButtonClick(menu.containerId, SieveMenu.SELECT);
        // Finds where sand sits in the choices the menu now holds, failing the test if ME sand was
        // not listed; CHOICE plus that index selects it.
        int sand = menu.choices().indexOf(menu.choices().stream().filter(stack -> stack.is(Items.SAND)).findFirst().orElseThrow());
        gameMode.handleInventoryButtonClick(menu.containerId, SieveMenu.CHOICE + sand);
        assertTrue(menu.selected(new ItemStack(Items.SAND)));
        TestWorld.tick(1);
        // One tick later all 100 sand has left ME for the input slots; the SIMULATE extract only
        // checks and finds none left.
        assertEquals(100, count(machine, Items.SAND, 0, SieveBlockEntity.INPUTS));
        assertEquals(0, storage.extract(AEItemKey.of(Items.SAND), 1, Actionable.SIMULATE, IActionSource.empty()));
    }

    @Test
    void anotherModsMeshAndHandOnlyRecipesSiftNothing() {
        var foreignMesh = TestWorld.item("exnihilosequentia:iron_mesh");
        var mesh = TestWorld.item("exdeorum:iron_mesh");
        sieveRecipe("sieve/dirt/bone", Items.DIRT, foreignMesh, Items.BONE);
        sieveRecipe("sieve/netherrack/quartz", Items.NETHERRACK, mesh, Items.QUARTZ, true);
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        SieveBlockEntity machine = TestWorld.place("ae_sieve", spot, owner);
        TestWorld.power(machine, 1_000_000);
        TestWorld.use(owner, spot);
        // Through the menu slots, the foreign mesh is refused as a tool, and netherrack, which
        // only has a hand-only recipe, is refused as input.
        assertFalse(owner.containerMenu.getSlot(SieveBlockEntity.TOOL).mayPlace(new ItemStack(foreignMesh)));
        assertFalse(owner.containerMenu.getSlot(0).mayPlace(new ItemStack(Items.NETHERRACK)));
        // The items are then set straight on the machine, past the slot checks, and still nothing
        // is sifted: netherrack stays at 8 and no output slot gains anything.
        machine.setItem(0, new ItemStack(Items.DIRT, 8));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(foreignMesh));
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        machine.setItem(0, new ItemStack(Items.NETHERRACK, 8));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(mesh));
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        assertEquals(8, count(machine, Items.NETHERRACK, 0, SieveBlockEntity.INPUTS));
        for (int slot = SieveBlockEntity.OUTPUT; slot < SieveBlockEntity.TOOL; slot++) assertTrue(machine.getItem(slot).isEmpty());
    }

    @Test
    void directModeSendsTheDropsIntoME() {
        var mesh = TestWorld.item("exdeorum:golden_mesh");
        sieveRecipe("sieve/red_sand/redstone", Items.RED_SAND, mesh, Items.REDSTONE);
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        SieveBlockEntity machine = TestWorld.place("ae_sieve", spot, owner);
        var storage = TestWorld.power(machine, 1_000_000).getStorageService().getInventory();
        TestWorld.use(owner, spot);
        // The DIRECT button is accepted for the owner before any material goes in.
        assertTrue(owner.containerMenu.clickMenuButton(owner, SieveMenu.DIRECT));
        machine.setItem(0, new ItemStack(Items.RED_SAND, 10));
        machine.setItem(SieveBlockEntity.TOOL, new ItemStack(mesh));
        TestWorld.tick(SieveWork.BASE_TICKS + 5);
        // All 10 redstone are in ME, found by a SIMULATE extract that asks for up to 64, and none
        // went to the output slots.
        assertEquals(10, storage.extract(AEItemKey.of(Items.REDSTONE), 64, Actionable.SIMULATE, IActionSource.empty()));
        assertEquals(0, count(machine, Items.REDSTONE, SieveBlockEntity.OUTPUT, SieveBlockEntity.TOOL));
    }
}
