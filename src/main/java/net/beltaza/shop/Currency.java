package net.beltaza.shop;

import java.util.Locale;

import net.beltaza.shop.lib.economy.EconomyHook;

/**
 * The two things a good can cost.
 */
public enum Currency {

    /** Paid with money. */
    MONEY,

    /** Paid with points. */
    POINTS;

    /** Parses a currency name; {@code null} when it is unknown. */
    public static Currency parse(String key) {
        if (key == null) return null;
        // Trimmed and case-insensitive, so " Vault " gives MONEY.
        return switch (key.trim().toLowerCase(Locale.ROOT)) {
            case "money", "cash", "balance", "vault" -> MONEY;
            case "points", "point", "credits" -> POINTS;
            default -> null;
        };
    }

    /** Points are rounded to whole numbers; money is kept as is. */
    public double round(double price) {
        // Math.round rounds halves up, so 2.5 becomes 3.0.
        return this == POINTS ? Math.round(price) : price;
    }

    /** How this currency is printed without going through the config template. */
    public String format(double amount) {
        // Points are printed without decimals, so 12.6 prints as "13".
        return this == POINTS ? String.valueOf(Math.round(amount)) : EconomyHook.format(amount);
    }
}
