package org.braretec.downloadbypass.fabric;

import net.fabricmc.api.ModInitializer;

import org.braretec.downloadbypass.Downloadbypass;

/**
 * Fabric initializer: initializes shared logic only.
 * No client-only classes are referenced on the common side.
 */
public final class DownloadbypassFabric implements ModInitializer {
	/**
	 * Runs on both sides, so it must reference no client-only classes.
	 */
	@Override
	public void onInitialize() {
		// Shared initialization only; client features live in the client initializer
		Downloadbypass.init();
	}
}
