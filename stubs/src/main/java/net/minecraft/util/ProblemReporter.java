/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.util;

/** Where reading saved data reports what it could not read; the stand-in's readers report nothing. */
public interface ProblemReporter {
    /** Drops every report. */
    ProblemReporter DISCARDING = new ProblemReporter() { };
}
