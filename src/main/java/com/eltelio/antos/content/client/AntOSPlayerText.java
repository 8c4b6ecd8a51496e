/*
 * Names the currency in player-facing text. The name and symbol come from the lang keys
 * antos.currency.name and antos.currency.symbol, so a resource pack can rename them, and apply()
 * puts them into translated or datapack text in place of the {currency} and {currency_symbol}
 * placeholders.
 */
package com.eltelio.antos.content.client;

import net.minecraft.locale.Language;

public final class AntOSPlayerText {
    private AntOSPlayerText() {
    }

    public static String currencyName() {
        return Language.getInstance().getOrDefault("antos.currency.name", "Antcoins");
    }

    public static String currencySymbol() {
        return Language.getInstance().getOrDefault("antos.currency.symbol", "AC");
    }

    /** For example "Earn 50 {currency}" becomes "Earn 50 Antcoins". Text without a brace is returned as it is. */
    public static String apply(String text) {
        if (text.indexOf('{') < 0) return text;
        return text.replace("{currency_symbol}", currencySymbol()).replace("{currency}", currencyName());
    }
}
