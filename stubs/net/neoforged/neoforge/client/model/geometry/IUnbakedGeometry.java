// Stand-in for net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.client.model.geometry;

public interface IUnbakedGeometry<T> {
}
