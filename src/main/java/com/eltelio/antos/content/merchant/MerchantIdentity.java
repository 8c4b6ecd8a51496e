/*
 * How a MERCHANT seller or buyer is shown: the account's username, which is also its Antmail
 * address, with the display name and avatar item of its Antmail profile. The server encodes one
 * per username into a state's "profiles"; the app reads them back, falling back to the username
 * for anyone without a profile.
 */
package com.eltelio.antos.content.merchant;

import com.eltelio.antos.content.antmail.AntmailProfile;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class MerchantIdentity {
    private final String username;
    private final String displayName;
    private final String avatarItem;

    private MerchantIdentity(String username, String displayName, String avatarItem) {
        this.username = username;
        this.displayName = displayName == null || displayName.isBlank() ? username : displayName;
        this.avatarItem = avatarItem == null ? "" : avatarItem;
    }

    public static MerchantIdentity of(String username, AntmailProfile profile) {
        return profile == null ? new MerchantIdentity(username, "", "")
                : new MerchantIdentity(username, profile.displayName(), profile.avatarItem());
    }

    /**
     * The identity under the username in a state's profiles; profiles may be null.
     */
    public static MerchantIdentity read(JsonObject profiles, String username) {
        JsonObject profile = profiles != null && profiles.get(username) instanceof JsonObject value ? value : new JsonObject();
        return new MerchantIdentity(username, string(profile, "displayName"), string(profile, "avatarItem"));
    }

    public JsonObject encode() {
        JsonObject value = new JsonObject();
        value.addProperty("displayName", displayName);
        value.addProperty("avatarItem", avatarItem);
        return value;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * An item id, or "" for the default avatar.
     */
    public String avatarItem() {
        return avatarItem;
    }

    public String address() {
        return username;
    }

    private static String string(JsonObject object, String key) {
        return object.get(key) instanceof JsonElement value && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
