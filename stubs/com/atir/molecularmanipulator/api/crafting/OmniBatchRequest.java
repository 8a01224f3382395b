// Stand-in for com.atir.molecularmanipulator.api.crafting.OmniBatchRequest (skeleton: members are added from the mod's callers).
package com.atir.molecularmanipulator.api.crafting;

public class OmniBatchRequest {
}
