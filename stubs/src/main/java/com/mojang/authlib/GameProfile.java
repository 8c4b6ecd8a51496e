/* Stand-in for authlib written for this project from its callers; not the real library. */
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity. */
public record GameProfile(UUID id, String name) {
}
