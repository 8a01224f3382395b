// Stand-in for AE2's ConnectionWrapper: holds a grid connection that may be replaced or cleared.
package appeng.me.service.helpers;

import appeng.api.networking.IGridConnection;

public class ConnectionWrapper {
    private IGridConnection connection;

    public ConnectionWrapper(IGridConnection connection) {
        this.connection = connection;
    }

    public IGridConnection getConnection() {
        return connection;
    }

    public void setConnection(IGridConnection connection) {
        this.connection = connection;
    }
}
