// Stand-in for Draconic Evolution's ModuleHost: the module host of a piece of equipment; closing it saves its changes.
package com.brandon3055.draconicevolution.api.capability;

public interface ModuleHost extends PropertyProvider, AutoCloseable {
    @Override
    void close();
}
