// Stand-in for Dyson Cube Project's Config: the swarm limits, as plain static values.
package com.buuz135.dysoncubeproject;

public class Config {
    public static int MAX_SOLAR_PANELS = 50_000_000;
    public static int BEAM_TO_SOLAR_PANEL_RATIO = 6;
    public static int POWER_PER_SAIL = 20;
    public static int RAY_RECEIVER_EXTRACT_POWER = 50_000_000;
}
