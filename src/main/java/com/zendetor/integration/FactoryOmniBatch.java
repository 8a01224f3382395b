/*
 * Serves batch requests from Molecular Manipulator's omni crafting API using a
 * ProcessingCraftingProvider. prepareOmniBatch caps crafts at the smaller of the request and the
 * base capacity, and returns no admission below two. Each admission is single-use: close or the
 * first commit marks it used. commit checks the pattern definition, craft count and expected
 * outputs, sums the inputs and calls acceptBatch. It then answers with a receipt carrying
 * backpressure or a rejection.
 */
package com.zendetor.integration;

import appeng.api.stacks.AEKey;

import com.zendetor.factory.FactoryAmounts;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.atir.molecularmanipulator.api.crafting.OmniBatchAdmission;
import com.atir.molecularmanipulator.api.crafting.OmniBatchCraftingProvider;
import com.atir.molecularmanipulator.api.crafting.OmniBatchDelivery;
import com.atir.molecularmanipulator.api.crafting.OmniBatchProbe;
import com.atir.molecularmanipulator.api.crafting.OmniBatchRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Omni provider that admits one batch per probe and checks it against the probed pattern. */
public final class FactoryOmniBatch extends FactoryBatchBridge implements OmniBatchCraftingProvider {
    public FactoryOmniBatch(ProcessingCraftingProvider base) {
        super(base);
    }

    @Override
    public OmniBatchAdmission prepareOmniBatch(OmniBatchProbe probe) {
        // For example, 64 requested with a base capacity of 10 gives 10. A base capacity of 1
        // gives null, because single crafts go through ordinary pushes.
        long capacity = Math.min(probe.requestedMaxCrafts(), base.batchCapacity(probe.pattern()));
        if (capacity < 2) {
            return null;
        }
        return new OmniBatchAdmission() {
            // Set by close or by the first commit. Any later commit falls through to rejection.
            private boolean used;

            @Override
            public long maxCrafts() {
                return capacity;
            }

            @Override
            public void close() {
                used = true;
            }

            @Override
            public void commit(OmniBatchDelivery delivery) {
                boolean accepted = false;
                if (!used) {
                    used = true;
                    OmniBatchRequest request = delivery.request();
                    // The request must not exceed the admitted crafts and must use the same
                    // pattern definition that was probed.
                    if (request.craftCount() <= capacity
                            && request.pattern().getDefinition().equals(probe.pattern().getDefinition())) {
                        Map<AEKey, Long> total = new LinkedHashMap<>();
                        try {
                            // Duplicate input keys are summed. addExact throws on long overflow,
                            // and the catch below turns that into a rejection.
                            request.inputs().forEach(input -> total.merge(input.key(), input.amount(),
                                    Math::addExact));
                            // Expected outputs must be the pattern outputs times the craft count.
                            // For example, {A:3} over 4 crafts must be {A:12}.
                            if (FactoryAmounts.of(request.expectedOutputs()).equals(
                                    FactoryAmounts.multiply(
                                            FactoryAmounts.of(request.pattern().getOutputs()),
                                            request.craftCount()))) {
                                accepted = base.acceptBatch(request.pattern(), total,
                                        request.craftCount(), request.craftingJobId());
                            }
                        } catch (RuntimeException ex) {
                            accepted = false;
                        }
                    }
                }
                if (accepted) {
                    // After acceptance, the queue reports SATURATED when the provider has no free
                    // capacity left.
                    delivery.accept(new OmniBatchDelivery.Receipt(
                            OmniBatchDelivery.Ownership.PERSISTED_PROVIDER_QUEUE,
                            base.freeCapacity() == 0 ? OmniBatchDelivery.Backpressure.SATURATED
                                    : OmniBatchDelivery.Backpressure.MAY_ACCEPT_MORE));
                } else {
                    // Every refusal reports CAPACITY_CHANGED, including reuse, mismatched requests
                    // and exceptions.
                    delivery.reject(OmniBatchDelivery.Rejection.reject(
                            OmniBatchDelivery.RejectReason.CAPACITY_CHANGED));
                }
            }
        };
    }
}
