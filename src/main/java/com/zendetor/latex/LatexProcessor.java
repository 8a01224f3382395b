/*
 * Runs a latex machine's two jobs. An extraction job turns a batch of logs into latex, split
 * between the local tank and the network. A rubber job turns reserved latex and water into a
 * rubber item. The Host supplies inventory, tanks, power and outputs, and tick must be called
 * every tick with the current recipes and upgrade stats. Each tick it flushes pending network
 * latex, cancels jobs whose inputs no longer match, then starts, advances and finishes jobs. save
 * and load persist the job state.
 */
package com.zendetor.latex;

import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;
import com.zendetor.production.MultiplicationUpgrade;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class LatexProcessor {
   /**
    * CAPACITY, 16,000, is the local latex tank limit used when splitting output and when
    * validating loaded jobs.
    */
   public static final int COST = 4_000;
   public static final int CAPACITY = COST * 4;
   /**
    * MANUAL and RUBBER keep all extracted latex locally, PASSIVE keeps half, and LATEX keeps none
    * and also blocks rubber jobs.
    */
   public static final int MANUAL = 0;
   public static final int PASSIVE = 1;
   public static final int LATEX = 2;
   public static final int RUBBER = 3;

   public interface Host {
      ItemStack input();
      ItemStack output();
      int latex();
      int water();
      int mode();
      boolean powered();
      /**
       * Default fee overloads ignore the fee and delegate to the no-argument checks.
       */
      default boolean powered(double fee) { return powered(); }
      default void pay(double fee) { pay(); }
      void pay();
      void consumeLogs(int amount);
      void consumeFluids(int latex, int water);
      void addLatex(int amount);
      void addRubber(ItemStack result);
      long sendLatex(long amount, boolean simulate);
      void dirty();
   }

   /**
    * A non-empty batch means an extraction is running and the input logs are locked; they are
    * consumed only when it finishes.
    */
   private ItemStack logs = ItemStack.EMPTY;
   private ItemStack result = ItemStack.EMPTY;
   private int extractionAmount;
   private int extractionTicks;
   private int extractionDuration;
   /**
    * Latex and water reserved by the running rubber job, consumed only on completion.
    */
   private int rubberLatex;
   private int rubberWater;
   private int rubberTicks;
   private int rubberDuration;
   // Latex already taken from logs that still has to be pushed into the network
   private long pendingNetwork;

   public int extractionTicks() { return extractionTicks; }
   public int extractionDuration() { return extractionDuration; }
   public int rubberTicks() { return rubberTicks; }
   public int rubberDuration() { return rubberDuration; }
   public int reservedLatex() { return rubberLatex; }
   public int reservedWater() { return rubberWater; }
   public boolean locksLogs() { return !logs.isEmpty(); }
   public long pendingNetwork() { return pendingNetwork; }

   public void tick(Host host, boolean active, LatexUpgrades.Stats upgrades,
                    LatexRecipes.Extraction extraction, LatexRecipes.Rubber rubber) {
      // While inactive nothing advances and pending network latex is not flushed.
      if (!active) return;
      if (pendingNetwork > 0L) {
         // Clamping guards against a host reporting a negative amount or more than was offered.
         long sent = Math.clamp(host.sendLatex(pendingNetwork, false), 0L, pendingNetwork);
         if (sent > 0L) {
            pendingNetwork -= sent;
            host.dirty();
         }
      }
      // Cancels extraction if the input changed or shrank below the batch, the recipe vanished, or
      // the multiplied amount no longer matches, for example after an upgrade change; progress is
      // lost but no logs are.
      if (!logs.isEmpty() && (!ItemStack.isSameItemSameComponents(logs, host.input())
            || host.input().getCount() < logs.getCount()
            || extraction == null || extractionAmount != MultiplicationUpgrade.amount(host,
            extraction.amount(), logs.getCount()))) {
         clearExtraction();
         host.dirty();
      }
      // Cancels rubber if the tanks fall below the reservation or the reservation no longer fits
      // the recipe: with 100 latex and 50 water per craft, 300 reserved latex implies 3 crafts and
      // requires exactly 150 water.
      if (!result.isEmpty() && (host.latex() < rubberLatex || host.water() < rubberWater
            || rubber == null || rubberLatex % rubber.latex() != 0
            || ((long) rubberLatex / rubber.latex()) * rubber.water() != rubberWater
            || !ItemStack.matches(result, MultiplicationUpgrade.product(host, rubber.result(),
            rubberLatex / rubber.latex())))) {
         clearRubber();
         host.dirty();
      }
      if (!result.isEmpty() && host.mode() == LATEX) {
         clearRubber();
         host.dirty();
      }
      // Nothing starts or progresses until the network has taken all pending latex.
      if (pendingNetwork > 0L) return;

      if (logs.isEmpty() && extraction != null && extraction.amount() > 0
            && host.powered(extraction.energy())) {
         long unit = MultiplicationUpgrade.amount(host, extraction.amount(), 1L);
         // The batch is capped by parallel upgrades, available logs and int range: with 1,000,000
         // latex per log at most 2,147 logs.
         int count = (int) Math.min(upgrades.parallel(),
               Math.min(host.input().getCount(), Integer.MAX_VALUE / unit));
         if (count > 0) {
            logs = host.input().copyWithCount(count);
            extractionAmount = Math.toIntExact(MultiplicationUpgrade.amount(host,
                  extraction.amount(), count));
            extractionDuration = upgrades.ticks(false);
            extractionTicks = 0;
            host.dirty();
         }
      }
      if (result.isEmpty() && host.mode() != LATEX && rubber != null
            && host.powered(rubber.energy())) {
         // Crafts are capped by parallel upgrades, stored fluids and one output stack: a result of
         // 2 with a 64 max stack allows 32.
         int count = Math.min(upgrades.parallel(), Math.min(
               host.latex() / rubber.latex(), host.water() / rubber.water()));
         count = Math.min(count, rubber.result().getMaxStackSize()
               / Math.max(1, rubber.result().getCount()));
         if (count > 0) {
            result = MultiplicationUpgrade.product(host, rubber.result(), count);
            rubberLatex = rubber.latex() * count;
            rubberWater = rubber.water() * count;
            rubberDuration = upgrades.ticks(true);
            rubberTicks = 0;
            host.dirty();
         }
      }
      // Extraction can advance and finish in the same tick once the ticks reach the duration.
      if (!logs.isEmpty() && pendingNetwork == 0L && extraction != null
            && host.powered(extraction.energy())) {
         if (extractionTicks < extractionDuration) {
            extractionTicks = MachineTime.advance(extractionTicks, extractionDuration);
            host.dirty();
         }
         // finishExtraction may return without finishing, in which case it is retried every later
         // tick.
         if (extractionTicks == extractionDuration) finishExtraction(host, extraction.energy());
      }
      // Rubber is held back while network latex or multiplication output is still pending.
      if (pendingNetwork > 0L || host instanceof MultiplicationHost machine
            && machine.multiplicationUpgrade().hasPending()) return;
      if (!result.isEmpty() && host.mode() != LATEX && rubber != null
            && host.powered(rubber.energy())) {
         if (rubberTicks < rubberDuration) {
            rubberTicks = MachineTime.advance(rubberTicks, rubberDuration);
            host.dirty();
         }
         // The output room check is skipped when MultiplicationUpgrade.active is true.
         if (rubberTicks == rubberDuration && (MultiplicationUpgrade.active(host)
               || fits(host.output(), result))) {
            host.pay(rubber.energy());
            host.consumeFluids(rubberLatex, rubberWater);
            host.addRubber(result.copy());
            clearRubber();
            host.dirty();
         }
      }
   }

   private void finishExtraction(Host host, double fee) {
      // Share of the extracted latex kept in the local tank; the rest goes to the network
      var desired = switch (host.mode()) {
         // Integer division: 7 extracted keeps 3 locally.
         case PASSIVE -> extractionAmount / 2;
         case LATEX -> 0;
         default -> extractionAmount;
      };
      // Local latex is capped by free tank space: 1,000 extracted into a tank at 15,500 keeps 500
      // and sends 500 to the network.
      int local = Math.min(desired, CAPACITY - host.latex());
      long network = (long) extractionAmount - local;
      // A simulated send must accept the whole remainder, otherwise the finished job waits and
      // nothing is paid or consumed.
      if (network > 0L && !MultiplicationUpgrade.active(host)
            && host.sendLatex(network, true) < network) return;
      host.pay(fee);
      host.consumeLogs(logs.getCount());
      host.addLatex(local);
      // What the immediate send below does not accept stays pending and is retried at the start of
      // later ticks.
      pendingNetwork = network;
      clearExtraction();
      host.dirty();
      if (pendingNetwork > 0L) {
         pendingNetwork -= Math.clamp(host.sendLatex(pendingNetwork, false), 0L, pendingNetwork);
         host.dirty();
      }
   }

   /**
    * The sum is done in long so large counts cannot overflow the comparison.
    */
   public static boolean fits(ItemStack present, ItemStack added) {
      return !added.isEmpty() && (present.isEmpty() || ItemStack.isSameItemSameComponents(present, added))
            && (long) present.getCount() + added.getCount() <= added.getMaxStackSize();
   }

   private void clearExtraction() {
      logs = ItemStack.EMPTY;
      extractionDuration = extractionTicks = extractionAmount = 0;
   }

   private void clearRubber() {
      result = ItemStack.EMPTY;
      rubberLatex = rubberWater = rubberTicks = rubberDuration = 0;
   }

   /**
    * Stacks are written only when present; load treats a missing stack as no job.
    */
   public CompoundTag save(HolderLookup.Provider lookup) {
      var tag = new CompoundTag();
      if (!logs.isEmpty()) tag.put("Logs", logs.save(lookup));
      if (!result.isEmpty()) tag.put("Result", result.save(lookup));
      tag.putInt("ExtractionAmount", extractionAmount);
      tag.putInt("ExtractionTicks", extractionTicks);
      tag.putInt("ExtractionDuration", extractionDuration);
      tag.putInt("RubberLatex", rubberLatex);
      tag.putInt("RubberWater", rubberWater);
      tag.putInt("RubberTicks", rubberTicks);
      tag.putInt("RubberDuration", rubberDuration);
      tag.putLong("PendingNetwork", pendingNetwork);
      return tag;
   }

   public void load(CompoundTag tag, HolderLookup.Provider lookup) {
      // Clearing first means any rejected or absent data leaves both jobs idle.
      clearExtraction();
      clearRubber();
      pendingNetwork = Math.clamp(tag.getLong("PendingNetwork"), 0, Integer.MAX_VALUE);
      var savedLogs = ItemStack.parseOptional(lookup, tag.getCompound("Logs"));
      int time = tag.getInt("ExtractionDuration");
      int amount = tag.getInt("ExtractionAmount");
      // Saved jobs outside plausible bounds are dropped
      if (!savedLogs.isEmpty() && savedLogs.getCount() <= 7 && time > 0 && time <= 1280
            && amount > 0) {
         logs = savedLogs;
         extractionDuration = time;
         extractionAmount = amount;
         extractionTicks = Math.clamp(tag.getInt("ExtractionTicks"), 0, time);
      }
      var savedResult = ItemStack.parseOptional(lookup, tag.getCompound("Result"));
      time = tag.getInt("RubberDuration");
      int l = tag.getInt("RubberLatex");
      int w = tag.getInt("RubberWater");
      // The rubber job needs a result of at most twice its max stack, a duration of 1-160 and
      // latex and water of 1 to CAPACITY each.
      if (!savedResult.isEmpty() && savedResult.getCount() <= savedResult.getMaxStackSize() * 2
            && time > 0 && time <= 160 && l > 0 && l <= CAPACITY && w > 0 && w <= CAPACITY) {
         result = savedResult;
         rubberDuration = time;
         rubberLatex = l;
         rubberWater = w;
         rubberTicks = Math.clamp(tag.getInt("RubberTicks"), 0, time);
      }
   }
}
