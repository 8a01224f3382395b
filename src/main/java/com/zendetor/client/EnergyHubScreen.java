/*
 * Client screen for the energy hub menu, drawn in one of two layouts chosen by menu.upgrade(). The
 * plain layout shows structure status, stats, the stored/capacity energy bar, three structure
 * buttons and a guide button. The upgrade layout shows a grid of generator slots and four command
 * buttons, and below them a four-row text area that scrolls. That area lists messages, or details
 * and fuel amounts for the latest generator. Every button and slot click becomes a menu button id
 * sent through handleInventoryButtonClick, and nothing is sent while the cursor holds an item.
 * updateButtons runs on init and on every frame, so button state follows the menu's synced values.
 */
package com.zendetor.client;

import appeng.api.stacks.AEKey;
import appeng.client.gui.Icon;
import appeng.client.gui.widgets.AE2Button;
import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import com.zendetor.EnergyHubMenu;
import com.zendetor.power.EnergyHubGenerators;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu's upgrade() flag is read on every call, so each method branches between the two
 * layouts. Scroll position and the last seen messages persist across frames in fields.
 */
public final class EnergyHubScreen extends AbstractContainerScreen<EnergyHubMenu> {
	private static final ResourceLocation CONTROLLER = ResourceLocation
			.parse("ae2mm:textures/gui/ae_factory_controller_gui.png");
	private static final ResourceLocation UPGRADE = ResourceLocation
			.parse("ae2mm:textures/gui/ae_occ_gui.png");
	private static final PageAnchor GUIDE = PageAnchor
			.page(ResourceLocation.parse("ae2mm:ae_energy_hub.md"));
	/**
	 * Filled only in the plain layout, where indexes 0..2 send button ids 0..2; in the upgrade
	 * layout all three stay null.
	 */
	private final AE2Button[] actions = new AE2Button[3];
	/**
	 * Stays null in the upgrade layout, which is why mouseReleased and hasClickedOutside check it.
	 */
	private AltarIconButton guide;
	/**
	 * Offsets are relative to the panel's top-left corner; barX centres the bar, giving (176 -
	 * 150) / 2 = 13.
	 */
	private static final int BAR_Y = 76, BAR_WIDTH = 150;
	private final EnergyHubItemGhosts generatorGhosts = new EnergyHubItemGhosts();
	private AE2Button generatorOrder;
	/**
	 * Mouse button that pressed a generator slot, or -1; the matching release is consumed in
	 * mouseReleased.
	 */
	private int heldGenerator = -1;
	/**
	 * Index of the first visible wrapped line; it is clamped at draw time and reset to 0 when the
	 * messages or the latest generator change.
	 */
	private int scroll;
	private int lastGenerator = -1;
	private List<Component> lastMessages = List.of();

	public EnergyHubScreen(EnergyHubMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title);
		imageWidth = 176;
		// The upgrade layout needs 32 more pixels of height for its text area and buttons.
		imageHeight = menu.upgrade() ? 236 : 204;
	}

	@Override
	protected void init() {
		super.init();
		if (menu.upgrade()) {
			var labels = List.of(
					Component.translatable("gui.ae2mm.energy_hub.cards.view"),
					Component.translatable("gui.ae2mm.energy_hub.cards.order"),
					generatorText("passive"),
					Component.translatable("gui.ae2mm.energy_hub.card_slot"));
			// Menu button ids sent for each label above
			var codes = new int[] { 4, 5, 6, 3 };
			// Each button gets the widest label plus 8 pixels of padding, capped at 37. orElse
			// applies only to an empty list, and this one always has four labels.
			int width = labels.stream().mapToInt(label -> font.width(label) + 8).max()
					.orElse(32);
			width = Math.min(37, width);
			// Centres four buttons with three 4-pixel gaps; at width 37 that is (176 - 148 - 12) /
			// 2 = 8, so buttons start at 8, 49, 90 and 131.
			int left = leftPos + (imageWidth - 4 * width - 12) / 2;
			for (int i = 0; i < labels.size(); i++) {
				int action = codes[i];
				var b = addRenderableWidget(new AE2Button(left + i * (width + 4),
						topPos + 130, width, 14, labels.get(i),
						button -> send(action)));
				if (i == 0) {
					b.setTooltip(Tooltip.create(generatorText("view_tip")));
				}
				if (i == 1) {
					// Only the order button is kept, because updateButtons enables it only in mode
					// 1.
					generatorOrder = b;
					b.setTooltip(Tooltip.create(generatorText("order_tip")));
				}
				if (i == 2) {
					b.setTooltip(Tooltip.create(generatorText("passive_tip")));
				}
			}
			// Returning here skips the structure buttons and the guide button for the upgrade
			// layout.
			return;
		}
		String[] names = { "project", "place", "dismantle" };
		for (int i = 0; i < names.length; i++) {
			// Copied per iteration so each lambda captures its own id 0, 1 or 2.
			int action = i;
			actions[i] = addRenderableWidget(new AE2Button(
					leftPos + FactoryControllerScreen.structureButtonX(i),
					topPos + FactoryControllerScreen.structureButtonY(),
					FactoryControllerScreen.structureButtonWidth(),
					FactoryControllerScreen.structureButtonHeight(),
					Component.translatable("gui.ae2mm.factory." + names[i]), button -> {
						// Same guard as send: no id is sent without a game mode or while an item
						// is carried.
						if (minecraft.gameMode != null && menu.getCarried().isEmpty()) {
							minecraft.gameMode.handleInventoryButtonClick(
									menu.containerId, action);
						}
					}));
		}
		// Placed in the 24x24 panel drawn left of the main panel; hasClickedOutside counts that
		// area as inside.
		guide = addRenderableWidget(new AltarIconButton(leftPos - 20, topPos + 4,
				() -> ButtonToolTips.OpenGuide.text(), button -> {
					if (minecraft.player != null) {
						GuidesCommon.openGuide(minecraft.player, GuideItem.GUIDE_ID,
								GUIDE);
					}
				}, () -> false, () -> Icon.HELP, null));
		updateButtons();
	}

	/**
	 * The upgrade layout only toggles the order button. The plain layout allows place only when
	 * unformed and dismantle only when formed, and switches the project label to hide while
	 * projecting.
	 */
	private void updateButtons() {
		if (menu.upgrade()) {
			generatorOrder
					.active = menu.mode() == 1 && menu.getCarried().isEmpty();
			return;
		}
		boolean empty = menu.getCarried().isEmpty();
		actions[0].active = empty;
		actions[1].active = empty && !menu.formed();
		actions[2].active = empty && menu.formed();
		actions[0].setMessage(Component
				.translatable(menu.projecting() ? "gui.ae2mm.mystic_projection.hide"
						: "gui.ae2mm.factory.project"));
	}

	@Override
	protected void renderBg(GuiGraphics graphics, float partial, int mouseX,
			int mouseY) {
		if (menu.upgrade()) {
			graphics.blit(UPGRADE, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight,
					256, 256);
			drawGeneratorSlots(graphics);
			return;
		}
		// Only the top 119 rows come from the texture; the rest of the height and the guide box
		// are drawn by panel.
		int base = 119;
		graphics.blit(CONTROLLER, leftPos, topPos, 0.0F, 0.0F, imageWidth, base, 256,
				256);
		InfusionPedestaScreen.drawHorizontalEnergyBar(graphics, leftPos + barX(),
				topPos + BAR_Y, BAR_WIDTH, ratio());
		panel(graphics, leftPos - 24, topPos, 24, 24);
		panel(graphics, leftPos, topPos + base, imageWidth, imageHeight - base);
		for (var slot : menu.slots) {
			// Offset by one pixel so the 18-pixel slot frame surrounds the 16-pixel item.
			Icon.SLOT_BACKGROUND.getBlitter().dest(leftPos + slot.x - 1,
					topPos + slot.y - 1).blit(graphics);
		}
	}

	private static MutableComponent generatorText(String key, Object... args) {
		return Component.translatable("gui.ae2mm.energy_hub.gen." + key, args);
	}

	private void send(int action) {
		if (minecraft.gameMode != null && menu.getCarried().isEmpty()) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
		}
	}

	/**
	 * Prefers the model that matches the stored stack, then the last available model, and returns
	 * null when there is none. Callers skip the slot or text on null, and i must index
	 * EnergyHubGenerators.ALL.
	 */
	private EnergyHubGenerators.Model model(int i) {
		var family = EnergyHubGenerators.ALL.get(i);
		var actual = family.match(menu.generatorStack(i));
		var available = family.available();
		return actual != null ? actual
				: available.isEmpty() ? null : available.getLast();
	}

	/** Generator slots: stored or preview item, a coloured status border, and
	 * ghost rendering for items that are not shown bright. */
	private void drawGeneratorSlots(GuiGraphics graphics) {
		for (var family : EnergyHubGenerators.ALL) {
			int i = family.ordinal();
			var slot = menu.generatorSlot(i);
			var model = model(i);
			if (model == null) {
				continue;
			}
			int x = leftPos + slot.x, y = topPos + slot.y;
			// Status 1 and 2 each have their own border colour; any other status gets the third
			// colour, but only when the slot is selected.
			int status = menu.fuelStatus(i);
			if (status == 1
					|| status == 2
					|| menu.selected(i)) {
				var border = status == 1 ? 0xFF55956D
						: status == 2 ? 0xFFAA565A
								: 0xFF527BB1;
				graphics.fill(x - 1, y - 1, x + 17, y + 17, border);
			}
			boolean assembly = family.assembled() && menu.assemblyInstalled(i);
			// Mode 0 shows only borders, except for assembled generators whose assembly is
			// installed.
			if (menu.mode() == 0 && !assembly) {
				continue;
			}
			var stored = menu.generatorStack(i);
			boolean installed = assembly
					|| !family.assembled() && family.match(stored) != null;
			// An installed non-assembled generator shows its real stored stack, count included;
			// otherwise a fresh single item of the model is shown as a preview.
			var stack = installed && !assembly ? stored : new ItemStack(model.item());
			// In mode 2 brightness marks fuel-using models; in other modes it marks installed
			// generators. Dim items go through the ghost renderer.
			boolean bright = menu.mode() == 2 ? model.usesFuel()
					: installed;
			if (bright) {
				graphics.renderItem(stack, x, y);
				if (installed) {
					graphics.renderItemDecorations(font, stack, x, y);
				}
			} else {
				generatorGhosts.draw(minecraft, graphics, stack, x, y);
			}
		}
	}

	/**
	 * Three nested fills produce a dark outer line, a light inner line and a grey body.
	 */
	private static void panel(GuiGraphics graphics, int x, int y, int width,
			int height) {
		graphics.fill(x, y, x + width, y + height, 0xFF413F54);
		graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFFF2F2F2);
		graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, 0xFFCBCCD4);
	}

	@Override
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
		if (menu.upgrade()) {
			var messages = menu.messages();
			// New messages or a different latest generator reset the text area to its top.
			if (!messages.equals(lastMessages)
					|| menu.latest() != lastGenerator) {
				scroll = 0;
				lastMessages = messages;
				lastGenerator = menu.latest();
			}
			if (menu.mode() == 2 && menu.latest() >= 0) {
				renderFuelDetails(graphics, messages);
				return;
			}
			if (!messages.isEmpty()) {
				var lines = new ArrayList<FormattedCharSequence>();
				for (var message : messages) {
					lines.addAll(font.split(message, 154));
				}
				// Keeps at most four lines visible; with 6 wrapped lines scroll is clamped to
				// 0..2.
				scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() - 4));
				for (int i = scroll; i < Math.min(lines.size(), scroll + 4); i++) {
					graphics.drawString(font, lines.get(i), 10, 92 + (i - scroll) * 9,
							0xFF343344, false);
				}
			} else if (menu.latest() >= 0) {
				var model = model(menu.latest());
				if (model == null) {
					return;
				}
				var family = EnergyHubGenerators.ALL.get(menu.latest());
				int titleWidth = 154;
				// In mode 1 the machine limit is right-aligned 8 pixels from the edge. It goes on
				// the title row for non-assembled generators, which shortens the title to leave
				// room, and on y 119 for assembled ones.
				if (menu.mode() == 1) {
					var limit = generatorText("max_machines",
							menu.machineLimit(menu.latest()));
					int width = font.width(limit);
					graphics.drawString(font, limit, imageWidth - 8 - width,
							family.assembled() ? 119 : 92, 0xFF343344, false);
					if (!family.assembled()) {
						titleWidth = Math.max(0, imageWidth - 24 - width);
					}
				}
				var title = generatorName(family, model);
				var text = Component.literal(
						font.plainSubstrByWidth(title.getString(), titleWidth));
				if (family.assembled()) {
					text.withStyle(ChatFormatting.BOLD);
				}
				graphics.drawString(font, text, 10, 92, 0xFF343344, false);
				if (EnergyHubGenerators.ALL.get(menu.latest()).dyson()) {
					// Zero when the maximum is not positive; 3 sails of 8 gives "37.500%".
					double progress = menu.dysonMaximum() > 0
							? 100.0 * menu.dysonSails() / menu.dysonMaximum()
							: 0.0;
					graphics.drawString(font, generatorText("dyson_progress",
							String.format(Locale.ROOT, "%.3f%%", progress)), 10, 103,
							0xFF343344, false);
					graphics.drawString(font,
							generatorText("dyson_rate",
									compact(menu.dysonRate())),
							10, 114, 0xFF343344, false);
					return;
				}
				int y = 104;
				if (model.usesFuel()) {
					var rate = compact(model.active());
					if (family.assembled()) {
						// Assembled generators show lower-case m and t prefixes, so "2.5 M"
						// becomes "2.5 m".
						rate = rate.replace('M', 'm').replace('T', 't');
					}
					graphics.drawString(font, generatorText("active_rate", rate), 10,
							y, 0xFF343344, false);
					y += 11;
				}
				if (model.passive() > 0) {
					graphics.drawString(font,
							generatorText("passive_rate", compact(model.passive())),
							10, y, 0xFF343344, false);
				}
			}
			return;
		}
		var status = Component.translatable("gui.ae2mm.factory.structure_short",
				Component.translatable(menu.formed() ? "gui.ae2mm.factory.formed"
						: "gui.ae2mm.factory.unformed"));
		// Centred on x 44 and coloured by whether the structure is formed.
		graphics.drawString(font, status, 44 - font.width(status) / 2, 10,
				menu.formed() ? 0xFF28693B : 0xFFA12828, false);
		String[] stats = { "efficiency", "generation_multiplier",
				"storage_multiplier" };
		for (int i = 0; i < stats.length; i++) {
			// Stats are read as tenths, so 125 is shown as "12.5".
			int value = menu.stat(i);
			graphics.drawString(font, Component
					.translatable("gui.ae2mm.energy_hub." + stats[i],
							(value / 10) + "." + (value % 10)),
					94, 11 + i * 13, 0xFF343344, false);
		}
		var stored = AdaptiveCompactFactoryScreen.formatTeslaCount(menu.stored())
				+ " / " + AdaptiveCompactFactoryScreen.formatTeslaCount(menu.capacity())
				+ " FE";
		graphics.drawString(font, stored, (imageWidth - font.width(stored)) / 2, 84,
				0xFF343344, false);
		if (menu.dismantleClicks() > 0) {
			// Shows the dismantle click count out of 8 while it is above zero.
			graphics.drawString(font, menu.dismantleClicks() + "/8", 126, 87, 0xFFA12828,
					false);
		}
	}

	/** Formats an amount with a metric prefix and two decimals, carrying
	 * rounding into the next prefix and stripping trailing zeros. */
	static String compact(long amount) {
		// Example: 999995 becomes 999.995 with unit k; it rounds to 1000.00, carries to 1.00000 M
		// and prints "1 M". 1500 prints "1.5 k". Values below 1000, including negatives, keep unit
		// 0 and print the number followed by a single space.
		String[] units = { "", "k", "M", "G", "T", "P", "E" };
		var value = BigDecimal.valueOf(amount);
		int unit = 0;
		var thousand = BigDecimal.valueOf(1000);
		while (unit < units.length - 1 && value.compareTo(thousand) >= 0) {
			value = value.movePointLeft(3);
			unit++;
		}
		var rounded = value.setScale(2, RoundingMode.HALF_UP);
		// Rounding can reach 1000 again, so one extra step up is taken, unless the unit is already
		// E.
		if (unit < units.length - 1 && rounded.compareTo(thousand) >= 0) {
			rounded = rounded.movePointLeft(3);
			unit++;
		}
		return rounded.stripTrailingZeros().toPlainString()
				+ (unit == 0 ? " " : " " + units[unit]);
	}

	/** Fuel amounts of the latest generator, followed by scrollable messages and
	 * rate details. */
	private void renderFuelDetails(GuiGraphics graphics, List<Component> messages) {
		int i = menu.latest();
		var model = model(i);
		if (model == null) {
			return;
		}
		var family = EnergyHubGenerators.ALL.get(i);
		// Installed copies come from the stack count and the machine limit.
		int installed = family.fuelCopies(menu.generatorStack(i).getCount(),
				menu.machineLimit(i));
		// Preview amounts apply when no copies are installed or when an assembly is missing.
		boolean preview = installed == 0
				|| family.assembled() && !menu.assemblyInstalled(i);
		int launches = family.dyson() ? menu.dysonLaunchBatches() : 0;
		// Dyson generators choose a key by whether launch batches exist; the others choose preview
		// or per-round.
		var fuelKey = family.dyson()
				? launches > 0 ? "fuel_last_round" : "fuel_batch"
				: preview ? "fuel_preview" : "fuel_round";
		var fuelLines = new ArrayList<FormattedCharSequence>();
		for (var fuel : model.fuels()) {
			AEKey key = fuel.key();
			// Fuels without a key use a translated name built from the fuel's lower-cased name.
			var name = key == null ? Component
					.translatable("gui.ae2mm.energy_hub.gen.fuel."
							+ fuel.name().toLowerCase(Locale.ROOT))
					: key.getDisplayName();
			// Amounts are for the launch batches if any, else for one copy in preview, else for
			// the installed copies.
			long amount = fuel.amountFor(launches > 0 ? launches
					: preview ? 1 : installed);
			// Bucket fuels are divided by 1000 in integer maths, so 2500 is shown as "2 B".
			var quantity = fuel.measuredInBuckets()
					? amount / 1000 + " B"
					: Long.toString(amount);
			var line = generatorText(fuelKey, name, quantity);
			fuelLines.addAll(font.split(line, 154));
		}
		// Copies the menu's messages so the rate lines can be appended without touching the menu's
		// list.
		var detail = new ArrayList<Component>(messages);
		if (family.dyson()) {
			double progress = menu.dysonMaximum() > 0
					? 100.0 * menu.dysonSails() / menu.dysonMaximum()
					: 0.0;
			detail.add(generatorText("dyson_progress",
					String.format(Locale.ROOT, "%.3f%%", progress)));
			detail.add(generatorText("dyson_rate", compact(menu.dysonRate())));
		} else {
			detail.add(generatorText("active_rate", compact(model.active())));
			if (model.passive() > 0) {
				detail.add(generatorText("passive_rate", compact(model.passive())));
			}
		}
		var lines = new ArrayList<FormattedCharSequence>();
		for (var line : detail) {
			lines.addAll(font.split(line, 154));
		}
		// Fuel lines stay pinned above the scrolling text unless they fill all
		// four rows, in which case they scroll along with it.
		if (fuelLines.size() >= 4) {
			lines.addAll(0, fuelLines);
			fuelLines.clear();
		}
		for (int row = 0; row < fuelLines.size(); row++) {
			graphics.drawString(font, fuelLines.get(row), 10,
					90 + row * 9, 0xFF343344, false);
		}
		// With 2 pinned fuel lines, 2 rows remain for scrolling text, drawn at y 108 and 117.
		int visible = 4 - fuelLines.size();
		scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() - visible));
		for (int row = scroll; row < Math.min(scroll + visible, lines.size());
				row++) {
			graphics.drawString(font, lines.get(row), 10,
					90 + (fuelLines.size() + row - scroll) * 9, 0xFF343344, false);
		}
	}

	/**
	 * Tests an 18x18 box that starts one pixel up and left of each slot and returns the first
	 * match in ALL order, or -1 when none matches.
	 */
	private int generatorAt(double mouseX, double mouseY) {
		for (var family : EnergyHubGenerators.ALL) {
			var slot = menu.generatorSlot(family.ordinal());
			double x = mouseX - leftPos - slot.x + 1;
			double y = mouseY - topPos - slot.y + 1;
			if (x >= 0 && x < 18 && y >= 0 && y < 18) {
				return family.ordinal();
			}
		}
		return -1;
	}

	private static Component generatorName(EnergyHubGenerators family,
			EnergyHubGenerators.Model model) {
		return family.assembled()
				? generatorText("assembly." + family.name().toLowerCase(Locale.ROOT))
				: model.item().getDescription();
	}

	/** Item shown at a generator slot, with its position on screen. */
	public record GeneratorIngredient(ItemStack stack, int x, int y) {
	}

	/**
	 * Returns null unless the screen is in the upgrade layout, in mode 1, with an empty cursor,
	 * over a slot that has a model. The position returned is the slot frame's corner.
	 */
	public GeneratorIngredient generatorIngredientAt(double x, double y) {
		if (!menu.upgrade() || menu.mode() != 1
				|| !menu.getCarried().isEmpty()) {
			return null;
		}
		int index = generatorAt(x, y);
		if (index < 0) {
			return null;
		}
		var model = model(index);
		if (model == null) {
			return null;
		}
		var slot = menu.generatorSlot(index);
		return new GeneratorIngredient(new ItemStack(model.item()), leftPos + slot.x - 1,
				topPos + slot.y - 1);
	}

	@Override
	public boolean mouseClicked(double x, double y, int button) {
		// Only left and right clicks in modes 1 and 2 reach generator slots.
		if (menu.upgrade() && menu.mode() != 0 && (button == 0
				|| button == 1)) {
			int index = generatorAt(x, y);
			if (index >= 0) {
				var model = model(index);
				// Mode 2 sends only left clicks on fuel-using models, while mode 1 sends both
				// buttons. A click on a slot is consumed even when nothing is sent.
				if (model != null
						&& (menu.mode() != 2
								|| button == 0 && model.usesFuel())) {
					send(EnergyHubMenu.generatorAction(index, button == 1));
				}
				// Remembered so the matching release is consumed instead of reaching the
				// container.
				heldGenerator = button;
				return true;
			}
		}
		return super.mouseClicked(x, y, button);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double h, double v) {
		// Scrolling applies over the text area whenever it has content to scroll.
		if (menu.upgrade()
				&& (!menu.messages().isEmpty()
						|| menu.mode() == 2
								&& menu.latest() >= 0)
				&& isHovering(7, 87, 162, 42, x, y)) {
			if (v != 0) {
				// Wheel down advances one line; the upper bound is applied by the next clamp in
				// renderLabels or renderFuelDetails.
				scroll = Math.max(0, scroll + (v < 0 ? 1 : -1));
			}
			return true;
		}
		return super.mouseScrolled(x, y, h, v);
	}

	private double ratio() {
		// Zero capacity gives an empty bar instead of dividing by zero.
		return menu.capacity() == 0 ? 0.0 : (double) menu.stored() / menu.capacity();
	}

	private int barX() {
		return (imageWidth - BAR_WIDTH) / 2;
	}

	@Override
	public void render(GuiGraphics graphics, int x, int y, float partial) {
		// Refreshed every frame because formed, mode and carried state change with synced menu
		// data.
		updateButtons();
		super.render(graphics, x, y, partial);
		renderTooltip(graphics, x, y);
		if (menu.upgrade() && menu.getCarried().isEmpty()) {
			int index = generatorAt(x, y);
			var model = index < 0 ? null : model(index);
			if (model != null) {
				var family = EnergyHubGenerators.ALL.get(index);
				// Mode 1 lists the assembly materials of assembled generators; other cases show
				// just the name, and mode 0 shows it only when the assembly is installed.
				if (family.assembled() && menu.mode() == 1) {
					var lines = new ArrayList<Component>();
					lines.add(generatorName(family, model));
					lines.add(generatorText("assembly_materials"));
					for (var part : family.parts()) {
						lines.add(Component.literal(part.amount() + " × ")
								.append(part.item().getDescription()));
					}
					graphics.renderComponentTooltip(font, lines, x, y);
				} else if (menu.mode() != 0
						|| family.assembled() && menu.assemblyInstalled(index)) {
					graphics.renderTooltip(font, generatorName(family, model), x, y);
				}
			}
		}
		if (!menu.upgrade() && menu.getCarried().isEmpty()
				&& isHovering(barX(), BAR_Y, BAR_WIDTH, 6, x, y)) {
			// For example, 250 of 1000 shows "25.0%".
			graphics.renderTooltip(font,
					Component.literal(String.format(Locale.ROOT, "%.1f%%", ratio() * 100.0)),
					x, y);
		}
	}

	@Override
	public boolean mouseReleased(double x, double y, int button) {
		// Consumes the release that pairs with a slot press from mouseClicked.
		if (heldGenerator == button) {
			heldGenerator = -1;
			setDragging(false);
			return true;
		}
		if (guide != null && guide.releasePress()) {
			setDragging(false);
			return true;
		}
		return super.mouseReleased(x, y, button);
	}

	@Override
	public void removed() {
		// Releases the ghost renderer's resources before the screen is removed.
		generatorGhosts.close(minecraft);
		super.removed();
	}

	@Override
	protected boolean hasClickedOutside(double x, double y, int left, int top,
			int button) {
		// The 24x24 guide box left of the panel is not treated as a click outside the screen.
		if (guide != null && x >= left - 24 && x < left && y >= top
				&& y < top + 24) {
			return false;
		}
		return super.hasClickedOutside(x, y, left, top, button);
	}
}
