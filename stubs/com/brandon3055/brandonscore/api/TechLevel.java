// Stand-in for com.brandon3055.brandonscore.api.TechLevel (skeleton: members are added from the mod's callers).
package com.brandon3055.brandonscore.api;

public class TechLevel {
}
