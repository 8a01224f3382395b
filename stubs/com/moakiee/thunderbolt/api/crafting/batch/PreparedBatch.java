// Stand-in for com.moakiee.thunderbolt.api.crafting.batch.PreparedBatch (skeleton: members are added from the mod's callers).
package com.moakiee.thunderbolt.api.crafting.batch;

public class PreparedBatch {
}
