// Stand-in for NeoForge's ModelProperty: a key (compared by identity) for a value in ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
