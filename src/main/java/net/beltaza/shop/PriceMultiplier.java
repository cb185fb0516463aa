package net.beltaza.shop;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.logging.Logger;

import net.beltaza.shop.lib.economy.EconomyHook;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Der Preismultiplikator aus der settings.yml.
 *
 * Steht er als EINE Zahl da - <tt>price-multiplier: 1.5</tt> -, gilt er fuer
 * alle Waehrungen. Aufgeteilt in <tt>money</tt>, <tt>points</tt> und
 * <tt>cost-command</tt> hat man je einen eigenen Faktor.
 */
record PriceMultiplier(double money, double points, double costCommand) {

    static final String KEY = "price-multiplier";

    /** 1.0 veraendert nichts. */
    static final PriceMultiplier NONE = new PriceMultiplier(1.0, 1.0, 1.0);

    /*
     * Entweder ein einzelner Faktor fuer alles oder ein Abschnitt mit
     * einem Faktor je Art.
     */
    static PriceMultiplier read(final YamlConfiguration settings, final Logger console) {
        // A plain value is one factor for all three kinds. In a section each key is read
        // separately, and a missing key there means 1.0.
        if (!settings.isConfigurationSection(KEY)) {
            final double each = factor(settings, KEY, console);
            return new PriceMultiplier(each, each, each);
        }
        return new PriceMultiplier(factor(settings, KEY + ".money", console),
                factor(settings, KEY + ".points", console),
                factor(settings, KEY + ".cost-command", console));
    }

    /*
     * 1.0, wenn der Eintrag fehlt. Ist er keine endliche Zahl ueber 0,
     * gibt es eine Warnung und ebenfalls 1.0.
     */
    private static double factor(final YamlConfiguration settings, final String path, final Logger console) {
        final Object raw = settings.get(path);
        if (raw == null) {
            return 1;
        }
        double value;
        if (raw instanceof Number number) {
            value = number.doubleValue();
        } else {
            try {
                // Text like "1.5" parses; "1,5" fails and is reported as a warning.
                value = Double.parseDouble(String.valueOf(raw).trim());
            } catch (final NumberFormatException ignored) {
                value = Double.NaN; // Text, auch "1,5"
            }
        }
        // !(value > 0) also catches NaN from unparsable text, so zero, negative numbers and text
        // all fall back to 1.0 with a warning.
        if (!(value > 0) || Double.isInfinite(value)) {
            console.warning("Shop: " + path + " in settings.yml is '" + raw
                    + "' - it has to be a number above 0 (1.0 leaves the prices"
                    + " as they are). Using 1.0.");
            return 1;
        }
        return value;
    }

    /**
     * Multipliziert einen Betrag mit dem passenden Faktor, aufgerundet.
     */
    double apply(final Currency currency, final boolean command, final double amount) {
        final double factor = command ? costCommand : currency == Currency.POINTS ? points : money;
        // Zero and negative amounts are returned without scaling.
        if (factor == 1 || amount <= 0) {
            return amount;
        }

        /*
         * Nachkommastellen: beim Befehl wie der Betrag, bei Punkten keine,
         * bei Geld mindestens so viele, wie die Waehrung hat.
         */
        final int scale = command ? decimals(amount)
                : currency == Currency.POINTS ? 0
                : Math.max(decimals(amount), EconomyHook.nachkomma());
        // For money 9.99 with factor 1.5 and two currency decimals, the result 14.985 rounds up to
        // 14.99. For points 7 with factor 1.5, the result 10.5 rounds up to 11.
        return BigDecimal.valueOf(amount)
                .multiply(BigDecimal.valueOf(factor))
                .setScale(scale, RoundingMode.CEILING)
                .doubleValue();
    }

    /* Wie viele Nachkommastellen der Betrag hat. */
    private static int decimals(final double amount) {
        // For 2.50 the value strips to 2.5, scale 1. For 100.0 it strips to 1E+2 with scale -2,
        // and the max with 0 makes that 0.
        return Math.max(0, BigDecimal.valueOf(amount).stripTrailingZeros().scale());
    }
}
