/*
 * Holds shared constants: the mod id, version string, network protocol number and a logger named
 * by the id.
 */
package com.eltelio.antos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AntOS {
    public static final String MODID = "antos";
    public static final String MOD_VERSION = "1.5.0";
    public static final int NETWORK_PROTOCOL = 3;
    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    private AntOS() {
    }
}
