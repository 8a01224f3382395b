// Stand-in for AE2's ISaveProvider: told when a storage cell's contents changed and should be saved.
package appeng.api.storage;

@FunctionalInterface
public interface ISaveProvider {
    void saveChanges();
}
