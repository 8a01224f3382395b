// Stand-in for AE2's FuzzyMode: how loosely keys match in fuzzy lookups (IGNORE_ALL: any variant of the item).
package appeng.api.config;

public enum FuzzyMode {
    /**
     * Only IGNORE_ALL exists in this stub; AE2's FuzzyMode also has percentage damage modes.
     */
    IGNORE_ALL
}
