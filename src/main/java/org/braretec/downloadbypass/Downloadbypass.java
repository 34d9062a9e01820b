package org.braretec.downloadbypass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared entry of the mod: its id, its logger and the initialization that runs on every side.
 */
public final class Downloadbypass {
    public static final String MOD_ID = "downloadbypass";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Downloadbypass() {
    }

    public static void init() {
        LOGGER.info("[EXTERNAL-MODS] {} initialized", MOD_ID);
    }
}
