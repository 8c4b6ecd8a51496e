/* Stand-in for Minecraft written for this project from its callers; not the real library. */
package net.minecraft.network.chat;

public interface ClickEvent {
    record CopyToClipboard(String value) implements ClickEvent {}
}
