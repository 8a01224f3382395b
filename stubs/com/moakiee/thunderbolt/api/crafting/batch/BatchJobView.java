// Stand-in for Thunderbolt's BatchJobView: the crafting job a batch push belongs to.
package com.moakiee.thunderbolt.api.crafting.batch;

import java.util.UUID;

public interface BatchJobView {
    UUID craftingId();
}
