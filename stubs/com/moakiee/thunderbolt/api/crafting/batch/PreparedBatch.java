// Stand-in for Thunderbolt's PreparedBatch: room reserved for a batch, filled by push (returns the count left unplaced).
package com.moakiee.thunderbolt.api.crafting.batch;

public interface PreparedBatch {
    long capacity();

    long push(long count);
}
