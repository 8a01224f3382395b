/*
 * Client screen for a crafting-core menu with two pages: a main page with material slots, a
 * progress cube, a left toolbar and a right upgrade panel, and an output-configuration page with
 * one toggle per InfusionOutputSide. Page state is kept in configurationOpen and mirrored into the
 * menu; changePage sends a button id, clears the widgets and reruns init, which resizes the window
 * and rebuilds the icons for the current page. render calls updateOutputConfiguration every frame,
 * so turning auto export off closes the configuration page and hides its toolbar button. Icon
 * presses are checked before slot handling, and their releases are consumed.
 */
package com.zendetor.client;

import appeng.client.gui.Icon;
import appeng.core.localization.ButtonToolTips;

import com.zendetor.CraftingCoreMenu;
import com.zendetor.InfusionOutputSide;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.fml.ModList;

public final class CraftingCoreScreen extends AbstractContainerScreen<CraftingCoreMenu> {

	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
			"ae2mm",
			"textures/gui/ae_crafting_core_gui.png"
	);
	/**
	 * These 24x24 coordinates, relative to the GUI origin, mark where the cube is drawn, where the
	 * progress fill is clipped and where hover tooltips appear.
	 */
	public static final int RECIPE_AREA_X = 76;
	public static final int RECIPE_AREA_Y = 49;
	public static final int RECIPE_AREA_WIDTH = 24;
	public static final int RECIPE_AREA_HEIGHT = 24;
	private static final int TEXTURE_SIZE = 256;
	private static final int TOOLBAR_WIDTH = 24;
	private static final int BORDER_COLOR = 0xff413f54;
	/**
	 * Rebuilt on every init so the mouse handlers can test the current page's icons before the
	 * superclass sees the event.
	 */
	private final List<AltarIconButton> iconButtons = new ArrayList<>();
	/**
	 * Set only on the main page, so updateOutputConfiguration can show or hide it as auto export
	 * changes; null on the configuration page.
	 */
	private AltarIconButton outputConfigurationButton;
	private boolean configurationOpen;
	/**
	 * True once a press lands on an icon, so mouseReleased consumes the matching release.
	 */
	private boolean controlPress;
	/**
	 * Built lazily on the first drawCube call and reused afterwards.
	 */
	private FactoryProgressMask cube;

	public CraftingCoreScreen(CraftingCoreMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageWidth = 176;
		imageHeight = 210;
	}

	@Override
	protected void init() {
		// A page left open is dropped when auto export is off; for example, true with auto export
		// off becomes false and the window is sized 176x210.
		configurationOpen &= menu.isAutoExportEnabled();
		// The size has to be set before super.init(), because the superclass centres leftPos and
		// topPos from imageWidth and imageHeight.
		imageWidth = configurationOpen
				? 136
				: 176;
		imageHeight = configurationOpen
				? 136
				: 210;
		super.init();
		// init runs again on each page change, so the old buttons are dropped to stop stale icons
		// from piling up.
		iconButtons.clear();
		outputConfigurationButton = null;
		// The page state is pushed into the menu and then read back, so the screen follows
		// whatever state the menu holds.
		menu.setConfigurationOpen(configurationOpen);
		configurationOpen = menu.isConfigurationOpen();
		if (configurationOpen) {
			addIcon(leftPos + 112, topPos + 6, () -> Component.translatable("gui.ae2mm.return"),
					button -> changePage(false), () -> false, null, GuiIconSprites.RETURN);
			addSide(InfusionOutputSide.TOP, 60, 30);
			addSide(InfusionOutputSide.LEFT, 28, 62);
			addSide(InfusionOutputSide.FRONT, 60, 62);
			addSide(InfusionOutputSide.RIGHT, 92, 62);
			addSide(InfusionOutputSide.BOTTOM, 60, 94);
			addSide(InfusionOutputSide.BACK, 92, 94);
		} else {
			// The toolbar icons sit at leftPos - 20, inside the TOOLBAR_WIDTH strip drawn left of
			// the main panel, 20 pixels apart.
			addIcon(leftPos - 20, topPos + 4, () -> ButtonToolTips.OpenGuide.text(),
					button -> CoreGuide.open(minecraft.player), () -> false, () -> Icon.HELP, null);
			addIcon(leftPos - 20, topPos + 24, this::autoExportDescription, button -> sendSetting(0),
					menu::isAutoExportEnabled,
					() -> menu.isAutoExportEnabled() ? Icon.AUTO_EXPORT_ON : Icon.AUTO_EXPORT_OFF,
					null);
			outputConfigurationButton = addIcon(leftPos - 20, topPos + 44,
					() -> Component.translatable("gui.ae2mm.output_configuration"), button -> changePage(true),
					() -> false, null, GuiIconSprites.DIRECTION);
		}
		// Run at once so the output button has the right visibility before the first frame.
		updateOutputConfiguration();
	}

	private AltarIconButton addIcon(int x, int y, Supplier<Component> description,
			Button.OnPress onPress,
			BooleanSupplier selected, Supplier<Icon> aeIcon, GuiIconSprites projectIcon) {
		AltarIconButton button = new AltarIconButton(x, y, description, onPress, selected, aeIcon, projectIcon);
		iconButtons.add(button);
		return addRenderableWidget(button);
	}

	public boolean isRecipeAreaAvailable() {
		// The area counts as free only on the main page, in both screen and menu, and with nothing
		// carried; render uses this to decide whether to show the progress tooltip when jei is
		// loaded.
		return !configurationOpen && !menu.isConfigurationOpen() && menu.getCarried().isEmpty();
	}

	private void addSide(InfusionOutputSide side, int x, int y) {
		addIcon(leftPos + x, topPos + y, () -> sideDescription(side), button -> sendSetting(side.buttonId()),
				() -> menu.isOutputSideEnabled(side), null, null);
	}

	private Component sideDescription(InfusionOutputSide side) {
		return Component.translatable("gui.ae2mm.output_side." + side.name().toLowerCase(Locale.ROOT));
	}

	private Component autoExportDescription() {
		return Component.empty()
				.append(ButtonToolTips.AutoExport.text())
				.append("\n")
				.append(menu.isAutoExportEnabled()
						? ButtonToolTips.AutoExportOn.text()
						: ButtonToolTips.AutoExportOff.text());
	}

	/**
	 * Does nothing when there is no game mode, so a press then has no effect.
	 */
	private void sendSetting(int buttonId) {
		if (minecraft != null && minecraft.gameMode != null) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
		}
	}

	private void changePage(boolean open) {
		// Opening is refused while auto export is off, matching the hidden toolbar button.
		if (open && !menu.isAutoExportEnabled()) {
			return;
		}
		configurationOpen = open;
		// 102 is sent for opening and 100 for returning, before the widgets are rebuilt.
		sendSetting(open ? 102 : 100);
		// Focus is cleared before the widgets are removed, so no removed button stays focused.
		setFocused(null);
		clearWidgets();
		init();
	}

	private void updateOutputConfiguration() {
		// When auto export turns off while configuring, changePage(false) rebuilds the main page;
		// init then calls back here with configurationOpen false, so there is no loop.
		if (configurationOpen && !menu.isAutoExportEnabled()) {
			changePage(false);
		}
		if (outputConfigurationButton != null) {
			outputConfigurationButton.visible = menu.isAutoExportEnabled();
			outputConfigurationButton.active = menu.isAutoExportEnabled();
		}
	}

	private int toolbarHeight() {
		// The extra 20 pixels cover the third toolbar icon at topPos + 44, which is shown only
		// while auto export is on.
		return menu.isAutoExportEnabled() ? 64 : 44;
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
		MachineGuiFrame.panel(graphics, leftPos, topPos, imageWidth, imageHeight);
		// The configuration page draws only the bare panel; its text comes from renderLabels.
		if (configurationOpen) {
			return;
		}
		MachineGuiFrame.playerInventory(graphics, leftPos,
				topPos + 126 - 1,
				topPos + 184 - 1);
		// Slots 0 to 17 inclusive, eighteen in all, get a frame at their own position.
		for (int i = 0; i <= 17; i++) {
			Slot slot = menu.getSlot(i);
			MachineGuiFrame.slot(graphics, leftPos + slot.x, topPos + slot.y);
		}
		if (menu.hasMachineSlot()) {
			MachineGuiFrame.slot(graphics, leftPos + 151, topPos + 7);
		}
		// The dim cube is the empty background; drawFusionState overdraws the filled part in a
		// lighter colour.
		drawCube(graphics, 0xff9da4b3);
		drawFusionState(graphics);
		MachineGuiFrame.panel(graphics, leftPos - TOOLBAR_WIDTH, topPos, TOOLBAR_WIDTH, toolbarHeight());
		drawUpgradePanel(graphics);
	}

	private void drawCube(GuiGraphics graphics, int color) {
		if (cube == null) {
			cube = new FactoryProgressMask(TEXTURE, 64, 41, 21, 21);
		}
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos + RECIPE_AREA_X, topPos + RECIPE_AREA_Y, 0.0F);
		// 24/21 scales the 21-pixel texture region up to the 24-pixel recipe area.
		graphics.pose().scale(24.0F / 21.0F, 24.0F / 21.0F, 1.0F);
		cube.draw(graphics, -64, -41, 1.0F, color);
		graphics.pose().popPose();
	}

	private void drawFusionState(GuiGraphics graphics) {
		// Slots from unlockedSlots() up to 15 are locked; only the empty ones get the grey overlay
		// and the lock icon.
		for (int slot = menu.unlockedSlots(); slot < 16; slot++) {
			Slot material = menu.getSlot(slot);
			if (!material.hasItem()) {
				graphics.fill(leftPos + material.x, topPos + material.y,
						leftPos + material.x + 16, topPos + material.y + 16, 0x559196a6);
				Icon.LOCKED.getBlitter()
						.dest(leftPos + material.x, topPos + material.y)
						.blit(graphics);
			}
		}
		// Integer maths: at 50 percent, 24 * 50 / 100 = 12, so the scissor keeps the bottom 12
		// pixels; at 4 percent, 96 / 100 = 0 and nothing is drawn.
		int fill = RECIPE_AREA_HEIGHT * menu.progressPercent() / 100;
		if (fill > 0) {
			graphics.enableScissor(leftPos + RECIPE_AREA_X,
					topPos + RECIPE_AREA_Y + RECIPE_AREA_HEIGHT - fill,
					leftPos + RECIPE_AREA_X + RECIPE_AREA_WIDTH,
					topPos + RECIPE_AREA_Y + RECIPE_AREA_HEIGHT);
			drawCube(graphics, 0xffeef1ff);
			graphics.disableScissor();
		}
	}

	private void drawUpgradePanel(GuiGraphics graphics) {
		// The upgrade panel starts at the main panel's right edge, and its height comes from
		// MultiplicationScreen.panelHeight.
		int x = leftPos + imageWidth;
		int width = 24;
		int height = MultiplicationScreen.panelHeight(menu, 80);
		MachineGuiFrame.panel(graphics, x, topPos, width, height);
		// Upgrade slots 54 to 57 are stacked 18 pixels apart; the placeholder is drawn only when a
		// slot is empty.
		for (int upgrade = 0; upgrade < 4; upgrade++) {
			int slotX = leftPos + 180;
			int slotY = topPos + 5 + upgrade * 18;
			Icon.SLOT_BACKGROUND.getBlitter().dest(slotX - 1, slotY - 1).blit(graphics);
			if (!menu.getSlot(54 + upgrade).hasItem()) {
				Icon.BACKGROUND_UPGRADE.getBlitter().dest(slotX, slotY).blit(graphics);
			}
		}
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		// Drawn only on the configuration page; the coordinates are relative to the GUI origin.
		if (!configurationOpen) {
			return;
		}
		graphics.drawString(font, Component.translatable("gui.ae2mm.output_configuration"),
				8, 9, BORDER_COLOR, false);
		// Each label is centred 8 pixels right of its toggle's x and 20 pixels below its y, so TOP
		// at (60, 30) gets its label centred at (68, 50).
		drawSideLabel(graphics, InfusionOutputSide.TOP, 68, 50);
		drawSideLabel(graphics, InfusionOutputSide.LEFT, 36, 82);
		drawSideLabel(graphics, InfusionOutputSide.FRONT, 68, 82);
		drawSideLabel(graphics, InfusionOutputSide.RIGHT, 100, 82);
		drawSideLabel(graphics, InfusionOutputSide.BOTTOM, 68, 114);
		drawSideLabel(graphics, InfusionOutputSide.BACK, 100, 114);
	}

	private void drawSideLabel(GuiGraphics graphics, InfusionOutputSide side, int centerX, int y) {
		Component label = sideDescription(side);
		graphics.drawString(font, label, centerX - font.width(label) / 2, y, BORDER_COLOR, false);
	}

	@Override
	protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
		// On the configuration page, no click is treated as outside the window.
		if (configurationOpen) {
			return false;
		}
		// The upgrade panel and toolbar lie outside imageWidth, so clicks on them are kept inside
		// the window.
		if (!configurationOpen
				&& (mouseX >= left + imageWidth && mouseX < left + imageWidth + 24
						&& mouseY >= top && mouseY < top + MultiplicationScreen.panelHeight(menu, 80)
						|| (mouseX >= left - TOOLBAR_WIDTH && mouseX < left
								&& mouseY >= top && mouseY < top + toolbarHeight()))) {
			return false;
		}
		return super.hasClickedOutside(mouseX, mouseY, left, top, button);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		for (AltarIconButton icon : iconButtons) {
			if (icon.mouseClicked(mouseX, mouseY, button)) {
				controlPress = true;
				return true;
			}
		}
		// On the configuration page, clicks that miss every icon are still consumed.
		return configurationOpen || super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		boolean wasButtonPress = controlPress;
		controlPress = false;
		for (AltarIconButton iconButton : iconButtons) {
			// The release is also consumed if any icon reports a held press, and dragging is
			// ended.
			wasButtonPress |= iconButton.releasePress();
		}
		if (wasButtonPress || configurationOpen) {
			setDragging(false);
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public void onClose() {
		// Escape on the configuration page returns to the main page instead of closing the screen.
		if (configurationOpen) {
			changePage(false);
		} else {
			super.onClose();
		}
	}

	@Override
	public void removed() {
		// The menu's page flag is cleared when the screen goes away.
		menu.setConfigurationOpen(false);
		super.removed();
	}

	@Override
	protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
		// MultiplicationScreen.tooltip gets the first chance, and when it returns true nothing
		// else is drawn.
		if (MultiplicationScreen.tooltip(graphics, font, hoveredSlot, menu.getCarried(), mouseX, mouseY,
				this::getTooltipFromContainerItem)) {
			return;
		}
		// The injector slot, index 16, adds its item tooltip and a blank spacer only while the
		// cursor is empty.
		if (!configurationOpen && hoveredSlot != null && hoveredSlot.index == 16) {
			List<Component> lines = new ArrayList<>();
			if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
				lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
				lines.add(Component.empty());
			}
			lines.add(Component.translatable("gui.ae2mm.core_injectors"));
			lines.add(Component.translatable("gui.ae2mm.core_unlocked", menu.unlockedSlots()));
			lines.add(Component.translatable(menu.isWorking() ? "gui.ae2mm.core_busy" : "gui.ae2mm.core_injector_help")
					.withStyle(ChatFormatting.GRAY));
			graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
		} else if (!configurationOpen && hoveredSlot != null && hoveredSlot.index >= 54 && hoveredSlot.index < 58) {
			List<Component> lines = new ArrayList<>();
			if (hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
				lines.addAll(getTooltipFromContainerItem(hoveredSlot.getItem()));
				lines.add(Component.empty());
			}
			lines.add(Component.translatable("gui.ae2mm.available_upgrades"));
			lines.add(Component.translatable("gui.ae2mm.upgrade_limit",
					Component.translatable("item.ae2.speed_card"), 4).withStyle(ChatFormatting.GRAY));
			if (ModList.get().isLoaded("ae2cs")) {
				lines.add(Component.translatable("gui.ae2mm.upgrade_limit",
						Component.translatable("gui.ae2mm.overload_card"), 4)
						.withStyle(ChatFormatting.GRAY));
			}
			graphics.renderComponentTooltip(font, lines, mouseX, mouseY);
		} else {
			super.renderTooltip(graphics, mouseX, mouseY);
		}
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// Runs before super.render so widget visibility is current for this frame.
		updateOutputConfiguration();
		super.render(graphics, mouseX, mouseY, partialTick);
		renderTooltip(graphics, mouseX, mouseY);
		if (!configurationOpen && isHovering(RECIPE_AREA_X, RECIPE_AREA_Y,
				RECIPE_AREA_WIDTH, RECIPE_AREA_HEIGHT, mouseX, mouseY)) {
			// With jei loaded and the area free, no progress tooltip is drawn here.
			if (!ModList.get().isLoaded("jei") || !isRecipeAreaAvailable()) {
				graphics.renderTooltip(font, Component.translatable("gui.ae2mm.progress",
						menu.progressPercent()), mouseX, mouseY);
			}
		} else if (!configurationOpen) {
			// The 18x18 hover box covers each locked slot's frame; only the first matching slot
			// shows a tooltip.
			for (int slot = menu.unlockedSlots(); slot < 16; slot++) {
				Slot material = menu.getSlot(slot);
				if (isHovering(material.x - 1, material.y - 1, 18, 18, mouseX, mouseY)) {
					graphics.renderTooltip(font, Component.translatable("gui.ae2mm.core_locked"), mouseX, mouseY);
					return;
				}
			}
		}
	}
}
