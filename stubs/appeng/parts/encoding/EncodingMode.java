// Stand-in for AE2's EncodingMode: what kind of pattern the encoding terminal is set to write.
package appeng.parts.encoding;

/**
 * Only two modes exist in this stub; AE2 also has smithing-table and stonecutting modes.
 */
public enum EncodingMode {
    CRAFTING, PROCESSING
}
