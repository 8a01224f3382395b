/*
 * Holds the preview's mutable yaw and pitch, which start at -32 and 25.
 */
package com.zendetor.integration.jei;

final class ReactorPreviewRotation {
    float yaw = -32f;
    float pitch = 25f;
}
