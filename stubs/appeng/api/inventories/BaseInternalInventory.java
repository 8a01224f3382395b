// Stand-in for AE2's BaseInternalInventory: base class for InternalInventory implementations.
package appeng.api.inventories;

public abstract class BaseInternalInventory implements InternalInventory {
}
