/*
 * Mutable preview yaw and pitch in degrees, with starting angles.
 */
package com.zendetor.integration.jei;

final class FactoryPreviewRotation {
    float yaw = -32f;
    float pitch = 25f;
}
