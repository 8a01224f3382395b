/*
 * Runs end-to-end checks of the mystic projection wall. A display is placed, powered and stocked
 * with every structure block, and its setup menu builds the wall; the tests then drive individual
 * screens. The @BeforeAll hook must run first, because it registers a one-block obsidian pentacle
 * plus the ritual and spirit fire recipes that the wall's patterns point at. builtWall returns the
 * controller, and screen turns a formation index into the display standing at that position. The
 * later tests use rightClick and the client player to reach the pattern-provider, bookmark and
 * order behaviour of single screens.
 */
package com.zendetor.occultism;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEBlocks;

import com.klikli_dev.modonomicon.api.ModonomiconAPI;
import com.klikli_dev.modonomicon.api.multiblock.StateMatcher;
import com.klikli_dev.modonomicon.multiblock.DenseMultiblock;
import com.klikli_dev.occultism.crafting.recipe.RitualRecipe;
import com.klikli_dev.occultism.crafting.recipe.SpiritFireRecipe;

import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.TestCrafting;
import com.zendetor.TestWorld;
import com.zendetor.structure.MysticProjectionFormation;
import com.zendetor.structure.MysticProjectionStructure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MysticProjectionJobTest {
    /**
     * One id serves two roles: the key under which the obsidian multiblock is registered, and the
     * pentacle named in the ritual's setup. The ritual therefore checks for exactly that one-block
     * structure.
     */
    static final ResourceLocation PENTACLE = ResourceLocation.parse("occultism:possess_foliot");
    static Item goldenBowl;
    static Item bowl;

    /**
     * Runs once before every test in the class, so the recipes and the pentacle already exist when
     * any wall is built or any pattern is encoded.
     */
    @BeforeAll
    static void occultismContent() {
        goldenBowl = TestWorld.item("occultism:golden_sacrificial_bowl");
        bowl = TestWorld.item("occultism:sacrificial_bowl");
        // The pentacle is a single cell whose matcher accepts only obsidian, which is why the
        // tests put obsidian into the controller's mystic supplies.
        ModonomiconAPI.get().registerMultiblock(PENTACLE, new DenseMultiblock(new String[][] {{"O"}},
                Map.of('O', StateMatcher.of(Blocks.OBSIDIAN.defaultBlockState(), (getter, pos, state) -> state.is(Blocks.OBSIDIAN), true))));
        var recipes = TestWorld.host().server().getRecipeManager();
        // The ritual takes a diamond in its setup and an emerald as an ingredient, and it yields a
        // nether star. The diamond and emerald patterns encoded in the tests match this recipe.
        recipes.add(new RecipeHolder<>(ResourceLocation.parse("occultism:ritual/craft_nether_star"), new RitualRecipe(
                new RitualRecipe.Setup(ResourceLocation.parse("occultism:craft"), PENTACLE, Ingredient.of(Items.DIAMOND), false, null, null),
                List.of(Ingredient.of(Items.EMERALD)), new ItemStack(Items.NETHER_STAR), RitualRecipe.Summon.NONE)));
        // Turns a gold ingot into a golden sacrificial bowl. This gives the second test a way to
        // make the bowl that its supplies leave out.
        recipes.add(new RecipeHolder<>(ResourceLocation.parse("occultism:spirit_fire/golden_sacrificial_bowl"),
                new SpiritFireRecipe(Ingredient.of(Items.GOLD_INGOT), new ItemStack(goldenBowl))));
    }

    /**
     * Encodes an AE2 processing pattern with any number of inputs and one output, ready to be
     * added to a screen's terminal pattern inventory.
     */
    static ItemStack pattern(List<GenericStack> inputs, GenericStack output) {
        return PatternDetailsHelper.encodeProcessingPattern(inputs, List.of(output));
    }

    /**
     * Builds a one-unit item stack key, so pattern inputs and outputs read as single items.
     */
    static GenericStack one(Item item) {
        return new GenericStack(AEItemKey.of(item), 1);
    }

    /** The wall built through the setup menu of one display; returns the controller (screen 1). */
    public static MultiblockDisplayBlockEntity builtWall(ServerPlayer owner) {
        // A fresh spot keeps each built wall apart from walls left by other tests in the shared
        // world.
        var pos = TestWorld.freeSpot();
        MultiblockDisplayBlockEntity anchor = TestWorld.place("ae_multiblock_display", pos, owner);
        // The huge power budget and the insert loop give the network each cell's block in the
        // cell's material count, so the placement can take everything it needs from ME.
        var storage = TestWorld.power(anchor, 1_000_000_000).getStorageService().getInventory();
        for (var cell : MysticProjectionStructure.definition().cells()) {
            storage.insert(AEItemKey.of(cell.state().getBlock()), cell.materialCount(), Actionable.MODULATE, IActionSource.empty());
        }
        TestWorld.use(owner, pos);
        var menu = owner.containerMenu;
        // Syncs the menu before the button clicks. The platform must be selected before
        // PLACE_PLATFORM is pressed, and one tick then lets the placement happen.
        menu.broadcastChanges();
        menu.clickMenuButton(owner, MultiblockDisplayMenu.SELECT_PLATFORM);
        menu.clickMenuButton(owner, MultiblockDisplayMenu.PLACE_PLATFORM);
        TestWorld.tick(1);
        return anchor;
    }

    /**
     * Looks up the index's position in the controller's known formation and casts whatever block
     * entity stands there.
     */
    public static MultiblockDisplayBlockEntity screen(MultiblockDisplayBlockEntity controller, int index) {
        return (MultiblockDisplayBlockEntity) TestWorld.level().getBlockEntity(controller.knownFormation().screen(index));
    }

    /**
     * Checks the whole path: the roles after setup, a ritual pattern on the default pattern
     * screen, the supplies, the star becoming craftable, and one craft using exactly one diamond
     * and one emerald.
     */
    @Test
    void wallSetUpThroughItsMenuCraftsARitualForAe2() throws Exception {
        var owner = TestWorld.player();
        var controller = builtWall(owner);
        assertEquals(MultiblockDisplayBlockEntity.Role.CONTROLLER, controller.role());
        assertEquals(MultiblockDisplayBlockEntity.Role.PROJECTION_SLOT, screen(controller, MysticProjectionFormation.RIGHT_CONTROLLER).role());
        var star = AEItemKey.of(Items.NETHER_STAR);
        screen(controller, MysticProjectionFormation.DEFAULT_PATTERN).getTerminalPatternInventory()
                .addItems(pattern(List.of(one(Items.DIAMOND), one(Items.EMERALD)), new GenericStack(star, 1)));
        // Slots 0 to 2 hold both bowls and the obsidian the pentacle needs, so nothing is missing
        // for the ritual.
        var supplies = controller.mysticSupplies();
        supplies.setItem(0, new ItemStack(goldenBowl));
        supplies.setItem(1, new ItemStack(bowl));
        supplies.setItem(2, new ItemStack(Items.OBSIDIAN));
        // Twenty ticks let the wall pick up the pattern and supplies before the grid is asked
        // whether the star is craftable.
        TestWorld.tick(20);
        var grid = controller.getMainNode().getGrid();
        var crafting = grid.getCraftingService();
        assertTrue(crafting.isCraftable(star));
        var storage = grid.getStorageService().getInventory();
        storage.insert(AEItemKey.of(Items.DIAMOND), 1, Actionable.MODULATE, IActionSource.empty());
        storage.insert(AEItemKey.of(Items.EMERALD), 1, Actionable.MODULATE, IActionSource.empty());
        TestCrafting.craft(grid, star, 1);
        // The craft ends with one star in storage and neither input left, so the job consumed
        // exactly what the pattern lists.
        assertEquals(1, storage.getAvailableStacks().get(star));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.DIAMOND)));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.EMERALD)));
    }

    /**
     * Moves the player to a fixed spot one block below the target's centre and then clicks its top
     * face. The click therefore does not depend on where earlier steps left the player.
     */
    private static void rightClick(ServerPlayer player, BlockPos pos) {
        player.moveTo(Vec3.atCenterOf(pos).add(0, -1, 0));
        TestWorld.click(player, InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /**
     * The client player is used because the bookmark step is checked through the client's JEI
     * bookmark list.
     */
    @Test
    void patternProviderAssignsAScreenAndMaterialScreensBookmarkAndOrderWhatThePentacleLacks() {
        var client = HostExample.loadClient();
        var owner = client.player();
        var controller = builtWall(owner);
        var optional = screen(controller, MysticProjectionFormation.LEFT_OPTIONAL);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AEBlocks.PATTERN_PROVIDER.asItem()));
        // Clicking the left optional screen with a pattern provider in hand turns it into a
        // PATTERN screen and uses up the held provider.
        rightClick(owner, optional.getBlockPos());
        assertEquals(MultiblockDisplayBlockEntity.Role.PATTERN, optional.role());
        assertTrue(owner.getMainHandItem().isEmpty());

        // The optional screen's pattern makes the golden bowl from a gold ingot, while the default
        // screen keeps the nether star ritual.
        optional.getTerminalPatternInventory().addItems(pattern(List.of(one(Items.GOLD_INGOT)), one(goldenBowl)));
        screen(controller, MysticProjectionFormation.DEFAULT_PATTERN).getTerminalPatternInventory()
                .addItems(pattern(List.of(one(Items.DIAMOND), one(Items.EMERALD)), one(Items.NETHER_STAR)));
        // The golden bowl is left out of the supplies on purpose, so it is the one thing the
        // ritual lacks.
        controller.mysticSupplies().setItem(0, new ItemStack(bowl));
        controller.mysticSupplies().setItem(1, new ItemStack(Items.OBSIDIAN));
        TestWorld.tick(20);
        // Clicking the bookmark screen should add the lacking golden bowl to the client's JEI
        // bookmarks.
        rightClick(owner, controller.knownFormation().screen(MysticProjectionFormation.BOOKMARK_SCREEN));
        var bookmarks = client.jei().getRuntime().getBookmarkManager().getBookmarks();
        assertTrue(bookmarks.stream().anyMatch(bookmark -> bookmark.getIngredient() instanceof ItemStack stack && stack.is(goldenBowl)));

        var storage = controller.getMainNode().getGrid().getStorageService().getInventory();
        storage.insert(AEItemKey.of(Items.GOLD_INGOT), 1, Actionable.MODULATE, IActionSource.empty());
        // The one gold ingot stored beforehand is used up within five ticks of clicking the order
        // screen, which shows the missing bowl was ordered through its pattern.
        rightClick(owner, controller.knownFormation().screen(MysticProjectionFormation.ORDER_SCREEN));
        TestWorld.tick(5);
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.GOLD_INGOT)));
    }

    /**
     * Covers two refusals. A pattern provider used on the controller or on the bookmark screen is
     * not consumed and changes no role, and with no ritual pattern assigned a bookmark click adds
     * nothing.
     */
    @Test
    void patternProviderOnAScreenThatIsNotAssignableIsKeptAndAWallWithNothingMissingSendsNoBookmarks() {
        var client = HostExample.loadClient();
        var owner = client.player();
        var controller = builtWall(owner);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AEBlocks.PATTERN_PROVIDER.asItem()));
        rightClick(owner, controller.getBlockPos());
        var bookmark = screen(controller, MysticProjectionFormation.BOOKMARK_SCREEN);
        rightClick(owner, bookmark.getBlockPos());
        assertEquals(MultiblockDisplayBlockEntity.Role.CONTROLLER, controller.role());
        assertEquals(MultiblockDisplayBlockEntity.Role.NONE, bookmark.role());
        // After both clicks the single held provider is still there, so neither screen took it.
        assertEquals(1, owner.getMainHandItem().getCount());
        // Records the bookmark count before an empty-handed click on the bookmark screen, then
        // checks the click left it unchanged.
        int before = client.jei().getRuntime().getBookmarkManager().getBookmarks().size();
        owner.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        rightClick(owner, bookmark.getBlockPos());
        assertEquals(before, client.jei().getRuntime().getBookmarkManager().getBookmarks().size());
    }
}
