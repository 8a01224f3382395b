// Stand-in for net.neoforged.neoforge.client.model.geometry.IGeometryLoader (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.model.geometry;

public class IGeometryLoader<T> {
}
