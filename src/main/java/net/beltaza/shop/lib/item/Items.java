/*
 * Turns an ItemStack into bytes with the server's item serialisation and then into Base64, so it
 * fits in a config string, and back again. Errors on either side give an empty string or null
 * instead of an exception.
 */
package net.beltaza.shop.lib.item;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/** Whole item stacks as text, for config files. */
public final class Items {

    private Items() {
    }

    /** The exact stack as Base64; "" when it cannot be serialised. */
    public static String encodeExact(ItemStack stack) {
        try {
            return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The stack written by {@link #encodeExact}; null when the text is unreadable. */
    public static ItemStack decodeExact(String base64) {
        try {
            // trim ignores surrounding whitespace or line breaks; a null text throws inside the
            // try and so gives null.
            return ItemStack.deserializeBytes(Base64.getDecoder().decode(base64.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
