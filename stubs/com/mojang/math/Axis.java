// Stand-in for com.mojang.math.Axis (skeleton: members are added from the mod's callers).
package com.mojang.math;

public class Axis {
}
