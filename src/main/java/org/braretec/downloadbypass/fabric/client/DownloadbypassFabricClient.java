package org.braretec.downloadbypass.fabric.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.braretec.downloadbypass.ModInstallerCore;

/**
 * Fabric Client initializer: performs dependency checks and prompts once.
 */
public final class DownloadbypassFabricClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Trigger client-side dependency check and installation prompt
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
			// Registered on CLIENT_STARTED, so the check runs after client startup rather than
			// during mod initialization.
			ModInstallerCore.checkAndPromptForMods();
		});
	}
}
