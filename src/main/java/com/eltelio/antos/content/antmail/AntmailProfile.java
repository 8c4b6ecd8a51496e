/*
 * How an Antmail user appears to others: a display name and the id of the item drawn as their
 * avatar (blank for none). The server keeps it in the user's mailbox and sends it with mailbox
 * replies, keyed by address.
 */
package com.eltelio.antos.content.antmail;

import net.minecraft.nbt.CompoundTag;

public record AntmailProfile(String displayName, String avatarItem) {
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putString("DisplayName", displayName);
        tag.putString("AvatarItem", avatarItem);
        return tag;
    }

    public static AntmailProfile fromTag(CompoundTag tag) {
        return new AntmailProfile(tag.getStringOr("DisplayName", ""), tag.getStringOr("AvatarItem", ""));
    }
}
