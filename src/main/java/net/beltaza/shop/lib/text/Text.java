/*
 * Turns user-written text into Minecraft's section-sign formatting and back. Placeholders are
 * filled first, then '&' and '&#RRGGBB' codes become section-sign codes, and strip removes both
 * kinds again. Item names and lore use the same conversion as chat.
 */
package net.beltaza.shop.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Placeholders and colour codes for chat, item names and lore. */
public final class Text {

    /**
     * Needs exactly six hex digits after '&#'; a shorter run is not matched and stays as written.
     */
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    /**
     * Only the legacy colour and format letters; '&x' is not matched and stays as written.
     */
    private static final Pattern CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");
    /** Section-sign and ampersand codes, hex colours included. */
    private static final Pattern ANY_CODE = Pattern.compile(
            "[&\u00a7]#[0-9a-fA-F]{6}|\u00a7x(\u00a7[0-9a-fA-F]){6}|[&\u00a7][0-9a-fk-orxA-FK-ORX]");

    private Text() {
    }

    /** Replaces every {@code %key%} of the map; null text gives "". */
    public static String apply(String text, Map<String, String> placeholders) {
        // Every map entry is tried against the whole text; a %key% with no entry stays as written.
        if (text == null) return "";
        String out = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Replaced in map order, so a value that contains another %key% may be filled in turn
            // by a later entry.
            out = out.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return out;
    }

    /** {@link #apply(String, Map)} on every line. */
    public static List<String> apply(List<String> lines, Map<String, String> placeholders) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(apply(line, placeholders));
        return out;
    }

    /** Turns {@code &} codes and {@code &#RRGGBB} into section-sign codes. */
    public static String chat(String text) {
        if (text == null) return "";
        // Example: '&#ff8800Hi' becomes the x form, a section sign and x followed by a section
        // sign before each of the six digits, and then 'Hi'.
        Matcher hex = HEX.matcher(text);
        StringBuilder out = new StringBuilder();
        while (hex.find()) {
            StringBuilder code = new StringBuilder("\u00a7x");
            for (char c : hex.group(1).toCharArray()) code.append('\u00a7').append(c);
            // quoteReplacement keeps the built code literal when it is inserted.
            hex.appendReplacement(out, Matcher.quoteReplacement(code.toString()));
        }
        hex.appendTail(out);
        // Then codes such as '&a' become the section sign plus 'a', keeping the letter's case.
        return CODE.matcher(out).replaceAll("\u00a7$1");
    }

    /** An item name with its colour codes turned into section-sign codes. */
    public static String item(String text) {
        return chat(text);
    }

    /** Lore lines with their colour codes turned into section-sign codes. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(chat(line));
        return out;
    }

    /** The text without any colour code, whether written with {@code &} or the section sign. */
    public static String strip(String text) {
        // Covers '&#RRGGBB', the x form chat() produces and single codes, so text from chat()
        // strips back to plain words.
        return text == null ? "" : ANY_CODE.matcher(text).replaceAll("");
    }

    /** Shows the text, colour codes turned, on the player's action bar. */
    public static void actionBar(Player player, String text) {
        // Codes are turned the same way as for chat before the text is sent.
        player.sendActionBar(chat(text));
    }
}
