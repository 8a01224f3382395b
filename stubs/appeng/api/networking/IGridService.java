// Stand-in for AE2's IGridService: marker of the services a grid offers (storage, energy, ...).
package appeng.api.networking;

public interface IGridService {
}
