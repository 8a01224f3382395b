package com.zendetor.structure;

/** Tells when a structure check is due again. */
public final class StructureCheckClock {
    /**
     * 160 time units, which is eight seconds at 20 ticks per second.
     */
    private static final int INTERVAL = 20 * 8;

    private long checkedAt = Long.MIN_VALUE;

    public boolean due(long currentTime) {
        // A check is due if none has been made yet, if time has gone backwards since the last
        // check, or once the interval has passed.
        return checkedAt == Long.MIN_VALUE || currentTime < checkedAt
                || currentTime - checkedAt >= INTERVAL;
    }

    public void checked(long currentTime) {
        checkedAt = currentTime;
    }

    /** Makes the next check due immediately. */
    public void reset() {
        checkedAt = Long.MIN_VALUE;
    }
}
