// Stand-in for Industrial Foregoing's LatexProcessingUnitTile: the latex and water one dry rubber takes.
package com.buuz135.industrial.block.core.tile;

public class LatexProcessingUnitTile {
    private static int AMOUNT_LATEX = 75;
    private static int AMOUNT_WATER = 500;
}
