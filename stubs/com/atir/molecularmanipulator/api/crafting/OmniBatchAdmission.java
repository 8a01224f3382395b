// Stand-in for Molecular Manipulator's OmniBatchAdmission: room for up to maxCrafts, committed once or closed.
package com.atir.molecularmanipulator.api.crafting;

public interface OmniBatchAdmission extends AutoCloseable {
    long maxCrafts();

    void commit(OmniBatchDelivery delivery);

    @Override
    void close();
}
