/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.ItemMetaBase;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/** A stack of a material with its meta (always present except for air). */
public class ItemStack implements Cloneable {
    private static final int FORMAT = 0x53495331; // "SIS1": the stand-in's own byte format
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
        meta = ItemMetaBase.forType(type);
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta; null for air. */
    public ItemMeta getItemMeta() { return meta == null ? null : meta.clone(); }
    public boolean hasItemMeta() { return meta != null && !meta.equals(ItemMetaBase.forType(type)); }

    /** Stores a copy; null resets it. False when the meta does not fit this material. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        ItemMeta fresh = ItemMetaBase.forType(type);
        if (itemMeta == null) meta = fresh;
        else if (fresh == null || fresh.getClass() != itemMeta.getClass()) return false;
        else meta = itemMeta.clone();
        return true;
    }

    /** The item's own enchantments (not a book's stored ones). */
    public Map<Enchantment, Integer> getEnchantments() { return meta == null ? new LinkedHashMap<>() : meta.getEnchants(); }

    /** Same material and meta; the amount is ignored. */
    public boolean isSimilar(ItemStack stack) { return stack != null && stack.type == type && Objects.equals(meta, stack.meta); }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }
    @Override public int hashCode() { return Objects.hash(type, amount, meta); }
    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = getItemMeta();
            return c;
        } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
    }

    /** Material, amount and every meta field, in the stand-in's own format; air cannot be written. */
    public byte[] serializeAsBytes() {
        if (meta == null) throw new IllegalArgumentException("air cannot be serialized");
        // Paper writes versioned NBT here. This stub writes its own field-by-field layout, so
        // bytes from the two are not interchangeable, and only this stub's deserializeBytes reads
        // them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta.hasDisplayName());
            if (meta.hasDisplayName()) out.writeUTF(meta.getDisplayName());
            List<String> lore = meta.hasLore() ? meta.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
            writeEnchants(out, meta.getEnchants());
            out.writeInt(meta.getItemFlags().size());
            for (ItemFlag flag : meta.getItemFlags()) out.writeUTF(flag.name());
            out.writeBoolean(meta.hasCustomModelData());
            if (meta.hasCustomModelData()) out.writeInt(meta.getCustomModelData());
            if (meta instanceof EnchantmentStorageMeta book) writeEnchants(out, book.getStoredEnchants());
            if (meta instanceof PotionMeta potion) {
                out.writeInt(potion.getCustomEffects().size());
                for (PotionEffect e : potion.getCustomEffects()) {
                    out.writeUTF(e.getType().getKey().toString());
                    out.writeInt(e.getDuration());
                    out.writeInt(e.getAmplifier());
                }
            }
            if (meta instanceof FireworkMeta rocket) out.writeInt(rocket.getPower());
        } catch (IOException e) { throw new IllegalArgumentException("item cannot be serialized", e); }
        return bytes.toByteArray();
    }

    /** Reads what serializeAsBytes wrote; unreadable bytes throw an unchecked exception. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            // Paper upgrades data written by older game versions. Here, bytes that do not start
            // with this stub's marker are refused.
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("not a serialized item");
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = stack.meta;
            if (m == null) throw new IllegalArgumentException("air cannot be deserialized");
            if (in.readBoolean()) m.setDisplayName(in.readUTF());
            List<String> lore = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) lore.add(in.readUTF());
            m.setLore(lore);
            readEnchants(in).forEach((e, level) -> m.addEnchant(e, level, true));
            for (int n = in.readInt(); n > 0; n--) m.addItemFlags(ItemFlag.valueOf(in.readUTF()));
            if (in.readBoolean()) m.setCustomModelData(in.readInt());
            if (m instanceof EnchantmentStorageMeta book) readEnchants(in).forEach((e, level) -> book.addStoredEnchant(e, level, true));
            if (m instanceof PotionMeta potion) for (int n = in.readInt(); n > 0; n--)
                potion.addCustomEffect(new PotionEffect(lookup(Registry.EFFECT, in.readUTF()), in.readInt(), in.readInt()), true);
            if (m instanceof FireworkMeta rocket) rocket.setPower(in.readInt());
            if (in.read() != -1) throw new IllegalArgumentException("trailing bytes after the item");
            return stack;
        } catch (IOException e) { throw new IllegalArgumentException("unreadable item bytes", e); }
    }

    private static void writeEnchants(DataOutputStream out, Map<Enchantment, Integer> enchants) throws IOException {
        out.writeInt(enchants.size());
        for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
            out.writeUTF(e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
    }

    private static Map<Enchantment, Integer> readEnchants(DataInputStream in) throws IOException {
        Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) enchants.put(lookup(Registry.ENCHANTMENT, in.readUTF()), in.readInt());
        return enchants;
    }

    private static <T extends Keyed> T lookup(Registry<T> registry, String key) {
        T found = registry.get(NamespacedKey.fromString(key));
        if (found == null) throw new IllegalArgumentException("unknown key " + key);
        return found;
    }
}
