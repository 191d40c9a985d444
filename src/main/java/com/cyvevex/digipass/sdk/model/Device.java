package com.cyvevex.digipass.sdk.model;

/**
 * A device the SDK works on (the engine's DigipassDevice).
 */
public interface Device {
}
