/*
 * Connects the gene bank to Productive Bees items. It decides which stacks may be scanned or
 * rewritten, turns a bee's stored gene attributes into per-trait point deposits, writes chosen
 * trait levels onto honey treats, bee cages or spawn eggs, and copies genes from a marked egg onto
 * a spawned bee. Index i means the same trait in ATTRIBUTES, VALUES and the GeneBankTraits
 * ordinals. Genes are stored as a compound under the attribute handler's attachment key inside the
 * neoforge attachments tag.
 */
package com.zendetor.genebank;

import cy.jdkdigital.productivebees.ProductiveBees;
import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;
import cy.jdkdigital.productivebees.common.item.BeeCage;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneGroup;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ProductiveGeneBank {
	private static final String ATTACHMENTS = "neoforge:attachments";
	private static final String NAMESPACE = "productivebees";
	private static final String CONFIGURABLE = NAMESPACE + ":configurable_bee";
	public static final String EGG_MARK = "ae2mm_gene_bank";
	private static final ResourceLocation TREAT = ResourceLocation.parse("productivebees:honey_treat");
	/**
	 * The order has to match the GeneBankTraits ordinals.
	 */
	private static final GeneAttribute[] ATTRIBUTES = {GeneAttribute.PRODUCTIVITY,
		GeneAttribute.WEATHER_TOLERANCE, GeneAttribute.BEHAVIOR, GeneAttribute.TEMPER,
		GeneAttribute.ENDURANCE};
	/**
	 * Each row lists values from level 0 up, and the row lengths (4, 3, 3, 4, 4) match the
	 * cost-step counts in GeneBankTraits.
	 */
	private static final GeneValue[][] VALUES = {
		{GeneValue.PRODUCTIVITY_NORMAL, GeneValue.PRODUCTIVITY_MEDIUM, GeneValue.PRODUCTIVITY_HIGH,
			GeneValue.PRODUCTIVITY_VERY_HIGH},
		{GeneValue.WEATHER_TOLERANCE_NONE, GeneValue.WEATHER_TOLERANCE_RAIN, GeneValue.WEATHER_TOLERANCE_ANY},
		{GeneValue.BEHAVIOR_DIURNAL, GeneValue.BEHAVIOR_NOCTURNAL, GeneValue.BEHAVIOR_METATURNAL},
		{GeneValue.TEMPER_AGGRESSIVE, GeneValue.TEMPER_HOSTILE, GeneValue.TEMPER_NORMAL, GeneValue.TEMPER_PASSIVE},
		{GeneValue.ENDURANCE_WEAK, GeneValue.ENDURANCE_NORMAL, GeneValue.ENDURANCE_MEDIUM,
			GeneValue.ENDURANCE_STRONG}
	};

	/**
	 * Null when the attribute handler has no registered attachment key; callers then read or write
	 * no genes.
	 */
	private static String attachmentKey() {
		ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES
			.getKey(ProductiveBees.ATTRIBUTE_HANDLER.get());
		return id == null ? null : id.toString();
	}

	/**
	 * A vanilla bee counts only from a written bee cage. The configurable bee needs a "type" with
	 * loaded bee data, other productivebees types from a cage need isProductiveBee, and those from
	 * eggs are accepted as they are.
	 */
	private static boolean recognizedBee(String type, CompoundTag data, boolean writtenBeeCage) {
		ResourceLocation id = ResourceLocation.tryParse(type);
		if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false;
		if (type.equals("minecraft:bee")) return writtenBeeCage;
		if (!NAMESPACE.equals(id.getNamespace())) return false;
		if (type.equals(CONFIGURABLE)) {
			ResourceLocation bee = ResourceLocation.tryParse(data.getString("type"));
			return bee != null && BeeReloadListener.INSTANCE.getData(bee) != null;
		}
		return writtenBeeCage ? data.getBoolean("isProductiveBee") : true;
	}

	public static boolean extractionInput(ItemStack stack) {
		if (!stack.is(Items.BEE_SPAWN_EGG)) return false;
		CustomData data = stack.get(DataComponents.ENTITY_DATA);
		// A bee spawn egg with no entity data, no id, or an id of minecraft:bee is accepted.
		if (data == null) return true;
		CompoundTag tag = data.copyTag();
		return !tag.contains("id") || tag.getString("id").equals("minecraft:bee");
	}

	public static boolean modificationInput(ItemStack stack) {
		if (stack.isEmpty()) return false;
		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// A honey treat qualifies whatever its contents.
		if (itemId.equals(TREAT)) return true;
		if (!NAMESPACE.equals(itemId.getNamespace())) return false;
		// Only filled cages qualify, and their entity id is read from the "entity" string in
		// custom data.
		if (stack.getItem() instanceof BeeCage && BeeCage.isFilled(stack)) {
			CompoundTag data = stack.getOrDefault(
				DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
			return recognizedBee(data.getString("entity"), data, true);
		}
		if (stack.getItem() instanceof SpawnEggItem egg
			&& itemId.getPath().startsWith("spawn_egg_")) {
			CompoundTag data = stack.getOrDefault(
				DataComponents.ENTITY_DATA, CustomData.EMPTY).copyTag();
			EntityType<?> type = egg.getType(stack);
			if (type == null) return false;
			// Rejects eggs whose entity data changes the spawned type away from what the item
			// spawns by default.
			EntityType<?> intended = egg.getType(stack.getItem().getDefaultInstance());
			return type == intended && recognizedBee(BuiltInRegistries.ENTITY_TYPE.getKey(type)
				.toString(), data, false);
		}
		return false;
	}

	/**
	 * Each scan re-reads the same data, so the result is scans times one pass: a bee with very
	 * high productivity adds 105 per scan, so 2 scans give 210. Without an attachment the
	 * handler's defaults are scored, and a value not found in its row adds nothing.
	 */
	public static long[] extract(ItemStack stack, int scans, HolderLookup.Provider registries) {
		long[] deposit = new long[GeneBankTraits.COUNT];
		CompoundTag data = stack.getOrDefault(DataComponents.ENTITY_DATA, CustomData.EMPTY).copyTag();
		CompoundTag attachments = data.getCompound(ATTACHMENTS);
		String attachmentKey = attachmentKey();
		for (int i = 0; i < scans; i++) {
			BeeAttributesHandler genes = new BeeAttributesHandler();
			if (attachmentKey != null && attachments.contains(attachmentKey, Tag.TAG_COMPOUND)) {
				genes.deserializeNBT(registries, attachments.getCompound(attachmentKey));
			}
			for (int trait = 0; trait < deposit.length; trait++) {
				GeneValue value = genes.getAttributeValue(ATTRIBUTES[trait]);
				for (int level = 0; level < VALUES[trait].length; level++) {
					if (VALUES[trait][level] == value) {
						deposit[trait] += GeneBankTraits.at(trait).cost(level);
						break;
					}
				}
			}
		}
		return deposit;
	}

	/**
	 * levels is indexed by trait, and each entry must lie within its row of VALUES. The result is
	 * a single-item copy, or EMPTY when the source is rejected or no attachment key exists.
	 */
	public static ItemStack modify(ItemStack source, int[] levels, HolderLookup.Provider registries) {
		if (!modificationInput(source)) return ItemStack.EMPTY;
		ItemStack result = source.copyWithCount(1);
		if (TREAT.equals(BuiltInRegistries.ITEM.getKey(source.getItem()))) {
			// Treats get one gene group per trait, naming the chosen value and carrying a fixed
			// 100.
			List<GeneGroup> groups = new ArrayList<>();
			for (int trait = 0; trait < ATTRIBUTES.length; trait++) {
				groups.add(new GeneGroup(ATTRIBUTES[trait],
					VALUES[trait][levels[trait]].getSerializedName(), 100));
			}
			result.set(ModDataComponents.GENE_GROUP_LIST, List.copyOf(groups));
		} else {
			String attachmentKey = attachmentKey();
			if (attachmentKey == null) return ItemStack.EMPTY;
			boolean cage = source.getItem() instanceof BeeCage;
			// Cages keep bee data in CUSTOM_DATA and eggs in ENTITY_DATA, so both the read and the
			// write target the matching component.
			var component = cage ? DataComponents.CUSTOM_DATA : DataComponents.ENTITY_DATA;
			CompoundTag data = result.getOrDefault(component, CustomData.EMPTY).copyTag();
			if (!cage && source.getItem() instanceof SpawnEggItem egg) {
				// Writes an explicit id so the entity data names the egg's own type.
				data.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(egg.getType(source)).toString());
			}
			CompoundTag attachments = data.getCompound(ATTACHMENTS);
			BeeAttributesHandler genes = new BeeAttributesHandler();
			for (int trait = 0; trait < ATTRIBUTES.length; trait++) {
				genes.setAttributeValue(ATTRIBUTES[trait], VALUES[trait][levels[trait]]);
			}
			attachments.put(attachmentKey, genes.serializeNBT(registries));
			data.put(ATTACHMENTS, attachments);
			result.set(component, CustomData.of(data));
			// Only eggs get the EGG_MARK flag in their custom data.
			if (!cage) CustomData.update(DataComponents.CUSTOM_DATA, result, tag -> tag.putBoolean(EGG_MARK, true));
		}
		return result;
	}

	public static void restoreOffspringGenes(ItemStack egg, Bee offspring) {
		// Skips any egg that fails modificationInput, is not a spawn egg, or spawns a type other
		// than the offspring's.
		if (!modificationInput(egg) || !(egg.getItem() instanceof SpawnEggItem item)
			|| item.getType(egg) != offspring.getType()) return;
		String key = attachmentKey();
		CompoundTag attachments = egg.getOrDefault(DataComponents.ENTITY_DATA,
			CustomData.EMPTY).copyTag().getCompound(ATTACHMENTS);
		if (key == null || !attachments.contains(key, Tag.TAG_COMPOUND)) return;
		BeeAttributesHandler genes = new BeeAttributesHandler();
		genes.deserializeNBT(offspring.registryAccess(), attachments.getCompound(key));
		// Replaces the offspring's attribute handler outright with the genes decoded from the egg.
		offspring.setData(ProductiveBees.ATTRIBUTE_HANDLER, genes);
	}

	private ProductiveGeneBank() {}
}
