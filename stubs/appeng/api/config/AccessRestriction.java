// Stand-in for AE2's AccessRestriction: which directions of flow a storage allows.
package appeng.api.config;

public enum AccessRestriction {
    NO_ACCESS(false, false),
    READ(true, false),
    WRITE(false, true),
    READ_WRITE(true, true);

    private final boolean extract;
    private final boolean insert;

    AccessRestriction(boolean extract, boolean insert) {
        this.extract = extract;
        this.insert = insert;
    }

    public boolean isAllowExtraction() {
        return extract;
    }

    public boolean isAllowInsertion() {
        return insert;
    }
}
