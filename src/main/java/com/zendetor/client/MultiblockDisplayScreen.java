/*
 * Builds a three-page container screen, one page per structure, where the player steps between
 * pages with two arrow buttons, picks a structure by clicking its thumbnail, and may unlock,
 * project or place it. Each click becomes an integer action id taken from the current Page and
 * goes to the server menu through the game mode's inventory button click. The menu's synced flags
 * are read back in updateButtons on every frame to choose the page and to enable or relabel the
 * widgets. setPage and updateButtons call each other, and only the once-only flags and page checks
 * inside updateButtons stop that loop after one nested pass.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.structure.StructureUnlocks;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/** Paged screen for selecting, projecting and placing the mystic platform, energy hub and immersive tower. */
public final class MultiblockDisplayScreen extends AbstractContainerScreen<MultiblockDisplayMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/gui/ae_big_gui.png");
    private static final ResourceLocation PLATFORM = ResourceLocation.fromNamespaceAndPath(
            "ae2mm", "textures/ae_occ.png");
    /**
     * Pixel size of the platform preview texture; the thumbnail blit uses it as both region and
     * texture size, so the whole image is scaled into the preview.
     */
    private static final int SOURCE_WIDTH = 351;
    private static final int SOURCE_HEIGHT = 245;
    private static final int PREVIEW_HEIGHT = 76;
    /**
     * Keeps the texture's aspect at the fixed preview height, rounded to nearest by adding half
     * the divisor: (351 * 76 + 122) / 245 = 26798 / 245 = 109.
     */
    private static final int PREVIEW_WIDTH =
            (SOURCE_WIDTH * PREVIEW_HEIGHT + SOURCE_HEIGHT / 2) / SOURCE_HEIGHT;
    /**
     * Side of the square toolbar left of the panel; renderBg, the guide button and
     * hasClickedOutside all use it, so they stay aligned if it changes.
     */
    private static final int TOOLBAR_SIZE = 24;
    private static final int PAGE_BUTTON_Y = 94;
    private static final PageAnchor GUIDE = PageAnchor.page(ResourceLocation.parse("ae2mm:ae_multiblock_display.md"));
    private AltarIconButton guide;
    private AE2Button unlock, project, place;
    private EnchantingAtlasButton previous, next;
    private PlatformChoice choice;
    /**
     * Each page holds its title key and the action ids it sends for select, project, place and
     * unlock; the constructor takes unlock last, after the structure.
     */
    private enum Page { PLATFORM("gui.ae2mm.mystic_projection_jei.title", 0, 1, 2,
            StructureUnlocks.Structure.MYSTIC, 9),
            ENERGY("gui.ae2mm.energy_hub.title", 3, 4, 5, StructureUnlocks.Structure.ENERGY, 10),
            TOWER("gui.ae2mm.immersive_tower.title", 6, 7, 8,
            StructureUnlocks.Structure.TOWER, 11);

        final String title;
        final int select, project, place, unlock;
        final StructureUnlocks.Structure structure;

        Page(String title, int select, int project, int place,
                StructureUnlocks.Structure structure, int unlock) {
            this.structure = structure;
            this.unlock = unlock;
            this.title = title;
            this.select = select;
            this.project = project;
            this.place = place;
        }
    }
    /**
     * A field rather than a local in init, so re-running init on resize keeps the page shown.
     */
    private Page page = Page.PLATFORM;
    /**
     * Set the first time the menu reports setup ready, so the start page is chosen only once.
     */
    private boolean availabilityInitialized;
    /**
     * Set once the screen has jumped to the selected structure's page, or when the player clicks a
     * thumbnail, so a later selection no longer moves the page.
     */
    private boolean pageInitialized;

    public MultiblockDisplayScreen(MultiblockDisplayMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        imageHeight = 184;
    }

    @Override
    protected void init() {
        super.init();
        guide = addRenderableWidget(new AltarIconButton(leftPos - TOOLBAR_SIZE + 4, topPos + 4,
                () -> ButtonToolTips.OpenGuide.text(), button -> {
                    if (minecraft.player != null) GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID, GUIDE);
                }, () -> false, () -> Icon.HELP, null));
        // Centered: with a 109-wide preview the thumbnail starts 33 pixels right of leftPos, and
        // PlatformChoice grows itself by 2 on each side for its rim.
        choice = addRenderableWidget(new PlatformChoice(leftPos + (imageWidth - PREVIEW_WIDTH) / 2,
                topPos + 9));
        // Back from TOWER lands on ENERGY, from anything else on PLATFORM; setPage turns PLATFORM
        // into ENERGY when the platform is unavailable.
        previous = addRenderableWidget(new EnchantingAtlasButton(leftPos + imageWidth / 2 - 20,
                topPos + PAGE_BUTTON_Y, 16, 16, () -> 32,
                Component.translatable("gui.ae2mm.mystic_projection.previous_page"),
                () -> setPage(page == Page.TOWER ? Page.ENERGY : Page.PLATFORM)));
        // Forward from PLATFORM lands on ENERGY, from anything else on TOWER.
        next = addRenderableWidget(new EnchantingAtlasButton(leftPos + imageWidth / 2 + 4, topPos + PAGE_BUTTON_Y,
                16, 16, () -> 16, Component.translatable("gui.ae2mm.mystic_projection.next_page"),
                () -> setPage(page == Page.PLATFORM ? Page.ENERGY : Page.TOWER)));
        unlock = addRenderableWidget(new AE2Button(leftPos + imageWidth / 2 - 20,
                topPos + PAGE_BUTTON_Y + 19, 40, 18,
                Component.translatable("gui.ae2mm.structure_unlock.unlock"),
                button -> send(page.unlock)));
        // Both action buttons sit 22 pixels above the panel bottom and are 18 high, so with height
        // 184 they span 162 to 180.
        int bottom = topPos + imageHeight - 22;
        project = addRenderableWidget(new AE2Button(leftPos + 19, bottom, 66, 18,
                Component.translatable("gui.ae2mm.factory.project"), button -> send(page.project)));
        place = addRenderableWidget(new AE2Button(leftPos + 91, bottom, 66, 18,
                Component.translatable("gui.ae2mm.factory.place"), button -> send(page.place)));
        // Has to run after every widget exists, since setPage writes to choice and updateButtons
        // to each button.
        setPage(page);
    }

    /**
     * Does nothing while the client or its game mode is missing; otherwise the menu with this
     * container id receives the action id.
     */
    private void send(int action) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
        }
    }

    private void updateButtons() {
        // On the first ready frame, open the selected structure's page, else the platform page if
        // usable, else energy; the flag is set before setPage so the nested call skips this block.
        if (!availabilityInitialized && menu.setupReady()) {
            availabilityInitialized = true;
            setPage(menu.selected() ? selectedPage() :
                    menu.platformAvailable() ? Page.PLATFORM : Page.ENERGY);
        }
        // A selection that arrives after setup causes one jump to its page; a thumbnail click sets
        // the flag beforehand so this no longer fires.
        if (!pageInitialized && menu.selected()) {
            pageInitialized = true;
            setPage(selectedPage());
        }
        // Catches the platform becoming unavailable while its page is shown; the nested
        // updateButtons then sees ENERGY and stops.
        if (!menu.platformAvailable() && page == Page.PLATFORM) setPage(Page.ENERGY);
        // Back is allowed from TOWER, or from ENERGY only when a platform page exists to go to.
        previous.active = menu.setupReady() && (page == Page.TOWER ||
                (page == Page.ENERGY && menu.platformAvailable()));
        next.active = menu.setupReady() && page != Page.TOWER;
        // Unlock is shown only while the structure still needs unlocking, and in that case the
        // thumbnail is disabled.
        unlock.visible = unlock.active = menu.setupReady() && menu.requiresUnlock(page.structure);
        // The thumbnail needs setup done, no pending unlock, no owner lock, and on the energy page
        // an unlocked hub.
        choice.active = menu.setupReady() && !unlock.visible && !menu.ownerLocked(page.structure) &&
                (page != Page.ENERGY || !menu.energyHubLocked());
        // Project and place need a usable thumbnail and this page's structure already selected.
        project.active = place.active = choice.active && selectedOnPage();
        // The project button toggles: it reads hide when this page's structure is selected and
        // projection is on.
        project.setMessage(Component.translatable(selectedOnPage() && menu.projectionEnabled() ?
                "gui.ae2mm.mystic_projection.hide" : "gui.ae2mm.factory.project"));
    }

    private void setPage(Page nextPage) {
        // Clamps PLATFORM to ENERGY when the platform is unavailable, so no caller can leave that
        // page showing.
        page = nextPage == Page.PLATFORM && !menu.platformAvailable() ? Page.ENERGY : nextPage;
        choice.setMessage(Component.translatable(page.title));
        choice.setTooltip(Tooltip.create(choice.getMessage()));
        updateButtons();
    }

    /**
     * Tower wins over energy hub; with neither flag it returns PLATFORM even when nothing is
     * selected, which is why selectedOnPage also checks menu.selected().
     */
    private Page selectedPage() {
        return menu.immersiveTowerSelected() ? Page.TOWER :
                menu.energyHubSelected() ? Page.ENERGY : Page.PLATFORM;
    }

    private boolean selectedOnPage() { return menu.selected() && selectedPage() == page; }

    /**
     * The thumbnail is itself a button; a click sends the current page's select id.
     */
    private final class PlatformChoice extends Button {
        PlatformChoice(int x, int y) {
            super(x - 2, y - 2, PREVIEW_WIDTH + 4, PREVIEW_HEIGHT + 4,
                    Component.translatable("gui.ae2mm.mystic_projection_jei.title"), button -> {
                        pageInitialized = true;
                        send(page.select);
                    }, DEFAULT_NARRATION);
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = getX(), y = getY();
            // The selected structure's colors take precedence over the hover or focus colors.
            int rim = selectedOnPage() ? 0xff3478ec :
                    isHoveredOrFocused() ? 0xff746ea1 : 0xff7e7c92;
            graphics.fill(x, y, x + getWidth(), y + getHeight(), rim);
            graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1,
                    selectedOnPage() ? 0xff9ac9ff : 0xffdddde4);
            // Each page draws its thumbnail at the same spot inside the 2-pixel rim; the platform
            // page blits the whole texture scaled into the preview.
            if (page == Page.ENERGY) {
                EnergyHubThumbnail.draw(graphics, x + 2, y + 2, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            } else if (page == Page.PLATFORM) {
                graphics.blit(PLATFORM, x + 2, y + 2, PREVIEW_WIDTH, PREVIEW_HEIGHT,
                        0f, 0f, SOURCE_WIDTH, SOURCE_HEIGHT, SOURCE_WIDTH, SOURCE_HEIGHT);
            } else {
                ImmersiveTowerThumbnail.draw(graphics, x + 2, y + 2, PREVIEW_WIDTH, PREVIEW_HEIGHT);
            }
            // Inactive thumbnails get an overlay fill drawn over the preview.
            if (!active) {
                graphics.fill(x + 1, y + 1, x + getWidth() - 1, y + getHeight() - 1, 0x8066666e);
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float tick, int x, int y) {
        // Draws the 176 by 184 top-left region of a 256 by 256 texture.
        graphics.blit(BACKGROUND, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, 256, 256);
        // Three nested fills, each one pixel smaller per side, form the toolbar square's border
        // and face behind the guide button.
        graphics.fill(leftPos - TOOLBAR_SIZE, topPos, leftPos, topPos + TOOLBAR_SIZE, 0xff413f54);
        graphics.fill(leftPos - TOOLBAR_SIZE + 1, topPos + 1, leftPos - 1, topPos + TOOLBAR_SIZE - 1,
                0xfff2f2f2);
        graphics.fill(leftPos - TOOLBAR_SIZE + 2, topPos + 2, leftPos - 2, topPos + TOOLBAR_SIZE - 2,
                0xffcbccd4);
    }

    /**
     * Empty so the default title and inventory labels are not drawn over the panel.
     */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Refreshed before drawing so widget state follows the menu data synced from the server.
        updateButtons();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // The non-short-circuit | gives all three buttons their release even after an earlier one
        // reports a press.
        if (guide.releasePress() | previous.releasePress() | next.releasePress()) {
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    /** The guide toolbar left of the panel counts as inside the screen. */
    @Override
    protected boolean hasClickedOutside(double x, double y, int left, int top, int button) {
        // The toolbar span runs from left minus TOOLBAR_SIZE inclusive to left exclusive, and from
        // top inclusive to top plus TOOLBAR_SIZE exclusive.
        return x < left - TOOLBAR_SIZE || x >= left || y < top || y >= top + TOOLBAR_SIZE
                ? super.hasClickedOutside(x, y, left, top, button)
                : false;
    }
}
