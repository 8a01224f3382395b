/*
 * Runs the bee gene bank end to end. A sample bee egg earns per-trait points in the owner's
 * account, and spending those points raises a subject bee's productivity. The helpers build an egg
 * carrying productivity genes under the attachments tag and register a spawn egg for a second bee
 * type if needed. A third helper snapshots the account's points for every trait. Each test places
 * and powers a machine and ticks the sample in. It then opens the menu by using the block, picks a
 * target with menu buttons, inserts the subject and ticks again. Points, slots and energy are then
 * compared.
 */
package com.zendetor.genebank;

import com.zendetor.BeeGeneBankBlockEntity;
import com.zendetor.BeeGeneBankMenu;
import com.zendetor.TestWorld;

import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GeneBankJobTest {
    /**
     * Key of the gene attachment inside the egg's entity data; beeEgg writes it and the first test
     * reads the output's genes back from it.
     */
    private static final String GENES = "productivebees:bee_attributes";

    /**
     * Registers the entity type and its spawn egg only when the item id is absent, and returns the
     * registered item otherwise. Both tests can call it, in any order, without registering twice.
     * It is synchronized so two callers cannot both pass the check.
     */
    static synchronized Item blueBandedEgg() {
        var id = ResourceLocation.parse("productivebees:spawn_egg_blue_banded_bee");
        if (BuiltInRegistries.ITEM.containsKey(id)) return BuiltInRegistries.ITEM.get(id);
        var type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse("productivebees:blue_banded_bee"),
                new EntityType<Bee>(Bee::new, 0.7F, 0.6F));
        return Registry.register(BuiltInRegistries.ITEM, id, new SpawnEggItem(type, new Item.Properties()));
    }

    /**
     * Builds a plain bee spawn egg whose ENTITY_DATA holds the serialized gene handler under
     * neoforge:attachments. The handler's productivity gene is set to the given value.
     */
    static ItemStack beeEgg(GeneValue productivity) {
        var genes = new BeeAttributesHandler();
        genes.setAttributeValue(GeneAttribute.PRODUCTIVITY, productivity);
        var attachments = new CompoundTag();
        attachments.put(GENES, genes.serializeNBT(null));
        var data = new CompoundTag();
        data.put("neoforge:attachments", attachments);
        var egg = new ItemStack(Items.BEE_SPAWN_EGG);
        egg.set(DataComponents.ENTITY_DATA, CustomData.of(data));
        return egg;
    }

    /**
     * Copies the account's points into an array indexed by trait, sized by GeneBankTraits.COUNT,
     * so whole balances can be compared with assertArrayEquals.
     */
    static long[] balance(GeneBankData account) {
        long[] points = new long[GeneBankTraits.COUNT];
        for (int trait = 0; trait < points.length; trait++) points[trait] = account.points(trait);
        return points;
    }

    @Test
    void aSampleBeePaysForRaisingASubjectsProductivity() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        BeeGeneBankBlockEntity machine = TestWorld.place("ae_bee_gene_bank", spot, owner);
        var energy = TestWorld.power(machine, 10_000_000).getEnergyService();
        var account = GeneBankData.get(TestWorld.level(), owner.getUUID());
        machine.setItem(BeeGeneBankBlockEntity.SAMPLE, beeEgg(GeneValue.PRODUCTIVITY_HIGH));
        TestWorld.tick(85);
        // A high-productivity sample leaves 41 productivity points, the same figure
        // GeneBankTraitsTest asserts for PRODUCTIVITY.cost(2); the other traits get the amounts
        // listed.
        assertArrayEquals(new long[] {41, 1, 1, 7, 9}, balance(account));

        // Using the block as the owner opens the gene bank menu, which is then read from
        // owner.containerMenu.
        TestWorld.use(owner, spot);
        var menu = (BeeGeneBankMenu) owner.containerMenu;
        // TARGET_BUTTON + 1 is pressed twice before the subject goes in, so the target is set when
        // the job starts.
        menu.clickMenuButton(owner, BeeGeneBankMenu.TARGET_BUTTON + 1);
        menu.clickMenuButton(owner, BeeGeneBankMenu.TARGET_BUTTON + 1);
        machine.setItem(BeeGeneBankBlockEntity.SUBJECT, new ItemStack(blueBandedEgg()));
        TestWorld.tick(165);
        var bee = machine.getItem(BeeGeneBankBlockEntity.OUTPUT);
        assertTrue(bee.is(blueBandedEgg()) && machine.getItem(BeeGeneBankBlockEntity.SUBJECT).isEmpty());
        // The output's genes are read from the same attachments path that beeEgg writes.
        var genes = bee.get(DataComponents.ENTITY_DATA).copyTag().getCompound("neoforge:attachments").getCompound(GENES);
        assertEquals("high", genes.getString("productivity"));
        // The output is flagged with ProductiveGeneBank.EGG_MARK in its CUSTOM_DATA, separate from
        // the entity data that holds the genes.
        assertTrue(bee.get(DataComponents.CUSTOM_DATA).copyTag().getBoolean(ProductiveGeneBank.EGG_MARK));
        // The raise spends every productivity point and one point from each other trait, as the
        // two balances show.
        assertArrayEquals(new long[] {0, 0, 0, 6, 8}, balance(account));
        // Stored grid power plus the machine's own AE buffer must be down by exactly 1_000 plus
        // 1_000_000 from the 10_000_000 supplied.
        assertEquals(10_000_000 - 1_000 - 1_000_000, energy.getStoredPower() + machine.getAECurrentPower(), 1e-6);
    }

    @Test
    void tooFewPointsLeaveTheSubjectUntouched() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        BeeGeneBankBlockEntity machine = TestWorld.place("ae_bee_gene_bank", spot, owner);
        TestWorld.power(machine, 10_000_000);
        var account = GeneBankData.get(TestWorld.level(), owner.getUUID());
        // A bee spawn egg with no gene data still earns points, but only the smaller balance
        // checked at the end.
        machine.setItem(BeeGeneBankBlockEntity.SAMPLE, new ItemStack(Items.BEE_SPAWN_EGG));
        TestWorld.tick(85);
        TestWorld.use(owner, spot);
        var menu = (BeeGeneBankMenu) owner.containerMenu;
        // The menu's subject slot refuses a plain bee spawn egg.
        assertFalse(menu.getSlot(BeeGeneBankBlockEntity.SUBJECT).mayPlace(new ItemStack(Items.BEE_SPAWN_EGG)));
        menu.clickMenuButton(owner, BeeGeneBankMenu.TARGET_BUTTON + 1);
        machine.setItem(BeeGeneBankBlockEntity.SUBJECT, new ItemStack(blueBandedEgg()));
        TestWorld.tick(165);
        // After the job tick the menu reports missing points, and nothing else changes: no output,
        // the subject still in place, and the balance as the sample left it.
        assertTrue(menu.pointsMissing());
        assertTrue(machine.getItem(BeeGeneBankBlockEntity.OUTPUT).isEmpty());
        assertEquals(1, machine.getItem(BeeGeneBankBlockEntity.SUBJECT).getCount());
        assertArrayEquals(new long[] {1, 1, 1, 7, 9}, balance(account));
    }
}
