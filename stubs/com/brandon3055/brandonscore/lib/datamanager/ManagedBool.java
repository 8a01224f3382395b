// Stand-in for com.brandon3055.brandonscore.lib.datamanager.ManagedBool (skeleton: members are added from the mod's callers).
package com.brandon3055.brandonscore.lib.datamanager;

public class ManagedBool {
}
