// Stand-in for Molecular Manipulator's OmniBatchDelivery: a batch handed to a provider, which accepts or rejects it.
package com.atir.molecularmanipulator.api.crafting;

public interface OmniBatchDelivery {
    OmniBatchRequest request();

    void accept(Receipt receipt);

    void reject(Rejection rejection);

    enum Ownership {
        PERSISTED_PROVIDER_QUEUE
    }

    enum Backpressure {
        MAY_ACCEPT_MORE, SATURATED
    }

    enum RejectReason {
        CAPACITY_CHANGED
    }

    record Receipt(Ownership ownership, Backpressure backpressure) {
    }

    record Rejection(RejectReason reason) {
        public static Rejection reject(RejectReason reason) {
            return new Rejection(reason);
        }
    }
}
