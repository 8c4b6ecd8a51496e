/*
 * Holds one version string constant; the class cannot be instantiated.
 */
package com.eltelio.antos;

public final class AntOSBuildVersion {
    public static final String VALUE = "1.5.0";

    private AntOSBuildVersion() {
    }
}
