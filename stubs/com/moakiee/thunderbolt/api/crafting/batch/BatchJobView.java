// Stand-in for com.moakiee.thunderbolt.api.crafting.batch.BatchJobView (skeleton: members are added from the mod's callers).
package com.moakiee.thunderbolt.api.crafting.batch;

public class BatchJobView {
}
