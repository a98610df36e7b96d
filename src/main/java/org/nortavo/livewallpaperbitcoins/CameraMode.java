package org.nortavo.livewallpaperbitcoins;

/**
 * How the camera turns around the coins: a steady orbit, or a faster, always-turning one.
 */
public enum CameraMode {
	Circular, Cinematic
}
