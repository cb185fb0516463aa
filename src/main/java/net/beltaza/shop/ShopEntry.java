package net.beltaza.shop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.shop.lib.gui.ItemSpec;
import net.beltaza.shop.lib.item.Items;
import net.beltaza.shop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * One sellable entry of the shop. Immutable.
 */
public final class ShopEntry {

	/** What a purchase hands out. */
	public enum Kind { ITEM, ENCHANTMENT, KEY, COMMAND }

	private final String id;
	private final Kind kind;
	private final Currency currency;
	private final double price;
	private final double basePrice;
	private final int slot;
	private final int page;
	private final int maxAmount;
	private final String permission;
	private final String label;

	private final ItemStack icon;
	private final ItemStack payload; // what one unit is; null for keys and commands
	private final String crateId;
	private final int keysPerUnit;
	private final List<String> commands;
	private final boolean commandPerUnit;

	private final List<String> costCommands;
	private final String balancePlaceholder;

	private final String currencyName;

	private final boolean showableEnchantments;

	private ShopEntry(String id, Kind kind, Currency currency, double price, double basePrice, int slot, int page, int maxAmount,
		String permission, String label, ItemStack icon, ItemStack payload, String crateId, int keysPerUnit, List<String> commands,
		boolean commandPerUnit, List<String> costCommands, String balancePlaceholder, String currencyName,
		boolean showableEnchantments) {
		this.id = id;
		this.kind = kind;
		this.currency = currency;
		this.price = price;
		this.basePrice = basePrice;
		this.slot = slot;
		this.page = page;
		this.maxAmount = maxAmount;
		this.permission = permission;
		this.label = label;
		this.icon = icon;
		this.payload = payload;
		this.crateId = crateId;
		this.keysPerUnit = keysPerUnit;
		this.commands = commands;
		this.commandPerUnit = commandPerUnit;
		this.costCommands = costCommands;
		this.balancePlaceholder = balancePlaceholder;
		this.currencyName = currencyName;
		this.showableEnchantments = showableEnchantments;
	}

	/**
	 * Reads one entry. Returns {@code null} (with a warning) when it cannot work.
	 */
	public static ShopEntry from(ConfigurationSection cfg, String id, Currency defaultCurrency, int defaultMax,
		Catalog.Defaults defaults, PriceMultiplier multiplier, Logger log) {
		Kind kind = parseKind(cfg.getString("type", "item"));
		if (kind == null) {
			log.warning("Shop: unknown type '" + cfg.getString("type") + "' at " + cfg.getCurrentPath() + " - entry skipped.");
			return null;
		}

		// Own currency per item.
		Currency currency = defaultCurrency;
		if (cfg.isSet("currency")) {
			// An unknown currency only warns. The entry is kept with the default currency.
			Currency own = Currency.parse(cfg.getString("currency"));
			if (own == null) log.warning("Shop: unknown currency '" + cfg.getString("currency") + "' at " + cfg.getCurrentPath() + " - using "
				+ defaultCurrency + ".");
			else currency = own;
		}
		// Negative prices become 0 before rounding. This is the price before the multiplier.
		double basePrice = currency.round(Math.max(0, cfg.getDouble("price", 0)));

		ItemStack payload = null;
		String label = cfg.getString("label", "");
		Map<Enchantment, Integer> enchants = Map.of();
		// Enchantments on a non-item are warned about, and the entry is still kept.
		if (kind != Kind.ITEM && cfg.isSet("enchantments"))
			log.warning("Shop: `enchantments:` at " + cfg.getCurrentPath() + " only works on type: item - ignored."
				+ (kind == Kind.ENCHANTMENT ? " A book takes `enchantment:` and `level:`." : ""));
		// An exact item from `base64:` is sold as it is.
		ItemStack exact = kind == Kind.ITEM ? exactItem(cfg, log) : null;
		Map<Enchantment, Integer> listed = Map.of(); // what the lore names - even on a book
		Material material;
		switch (kind) {
			case ITEM -> {
				if (exact != null) {
					payload = exact;
					listed = enchantmentsOf(exact);
					material = exact.getType();
					// Formatting codes are stripped from the item's display name. Without a name
					// the material name is used.
					if (label.isEmpty()) label = exact.getItemMeta() != null && exact.getItemMeta().hasDisplayName()
						? Text.strip(exact.getItemMeta().getDisplayName()).trim() : pretty(exact.getType());
				} else {
					material = material(cfg.getString("material", ""), cfg, "material", log);
					if (material == null) return null;
					payload = new ItemStack(material);
					enchants = enchantments(cfg, log);
					dress(payload, cfg, enchants, true, log);
					listed = enchants;
					if (label.isEmpty()) label = pretty(material);
				}
			}
			case ENCHANTMENT -> {
				Enchantment enchant = enchantment(cfg.getString("enchantment", ""));
				if (enchant == null) {
					log.warning("Shop: unknown enchantment '" + cfg.getString("enchantment") + "' at " + cfg.getCurrentPath()
						+ " - entry skipped.");
					return null;
				}
				// Levels below 1 become 1. The stored enchantment ignores the enchantment's own
				// level cap.
				int level = Math.max(1, cfg.getInt("level", 1));
				payload = new ItemStack(Material.ENCHANTED_BOOK);
				if (payload.getItemMeta() instanceof EnchantmentStorageMeta meta) {
					meta.addStoredEnchant(enchant, level, true);
					payload.setItemMeta(meta);
				}
				listed = Map.of(enchant, level);
				material = Material.ENCHANTED_BOOK;
				// The level stays digits here, e.g. "Sharpness 5".
				if (label.isEmpty()) label = pretty(enchant.getKey().getKey()) + " " + level;
			}
			case KEY -> {
				material = material(cfg.getString("icon", "TRIPWIRE_HOOK"), cfg, "icon", log);
				if (material == null) return null;
				// A crate "gold_crate" gives the label "Gold Crate Key". Without `crate:` the
				// entry id is used.
				if (label.isEmpty()) label = pretty(cfg.getString("crate", id)) + " Key";
			}
			default -> {
				material = material(cfg.getString("icon", "COMMAND_BLOCK"), cfg, "icon", log);
				if (material == null) return null;
				if (label.isEmpty()) label = pretty(id);
			}
		}

		// On an item or a book, `icon:` replaces the material that is shown.
		boolean iconOverride = false;
		// For keys and commands `icon:` already chose the material above.
		if (kind == Kind.ITEM || kind == Kind.ENCHANTMENT) {
			String showName = cfg.getString("icon", "");
			if (!showName.isEmpty()) {
				Material shown = material(showName, cfg, "icon", log);
				if (shown != null) {
					material = shown;
					iconOverride = true;
				}
			}
		}

		// ---- behaviour
		String crateId = cfg.getString("crate", id).toLowerCase(Locale.ROOT);
		// Fewer than 1 key becomes 1.
		int keys = Math.max(1, cfg.getInt("keys", 1));
		List<String> commands = new ArrayList<>(cfg.getStringList("commands"));
		// The single `command:` is read only when the `commands:` list is empty.
		if (commands.isEmpty() && cfg.isString("command")) commands.add(cfg.getString("command"));
		if (kind == Kind.COMMAND && commands.isEmpty()) {
			log.warning("Shop: command entry at " + cfg.getCurrentPath() + " has no `commands:` - entry skipped.");
			return null;
		}
		List<String> costCommands = new ArrayList<>(cfg.getStringList("cost-commands"));
		// The single `cost-command:` is read only when the `cost-commands:` list is empty.
		if (costCommands.isEmpty() && cfg.isString("cost-command")) costCommands.add(cfg.getString("cost-command"));
		// the multiplier is told whether the cost is paid by command
		boolean paidByCommand = !costCommands.isEmpty();
		// The multiplier result is stored without further rounding. totalPrice rounds it later.
		double price = multiplier.apply(currency, paidByCommand, basePrice);

		// ---- the placeholders shown for it
		Map<String, String> placeholders = new HashMap<>();
		placeholders.put("item", label);
		placeholders.put("price", currency.format(price));
		placeholders.put("price_full", defaults.amount(currency, price));
		placeholders.put("price_raw", String.valueOf(price));
		placeholders.put("currency", defaults.label(currency));
		// The icon shows the price of one unit.
		placeholders.put("amount", "1");

		// `lore:` or the currency's default lore; %enchantments% expands to one line per enchantment.
		List<String> lines = cfg.isSet("lore") ? cfg.getStringList("lore") : defaults.lore(currency);
		ItemStack icon = buildIcon(cfg, id, material, defaults, lines, placeholders, enchantmentLines(listed), log);
		// an item shows as the item itself
		if (kind == Kind.ITEM && !iconOverride) {
			// Enchantments were already warned about when the payload was dressed, so warnings are
			// off here.
			if (exact != null) icon = asButton(exact, icon, cfg);
			else dress(icon, cfg, enchants, false, log); // the configured enchantments and effects, without warnings
		}
		// a book on sale shows its stored enchantment
		if (kind == Kind.ENCHANTMENT && !iconOverride && icon.getItemMeta() instanceof EnchantmentStorageMeta meta) {
			for (Map.Entry<Enchantment, Integer> e : listed.entrySet())
				meta.addStoredEnchant(e.getKey(), e.getValue(), true);
			icon.setItemMeta(meta);
		}
		// An overridden icon or an entry with no listed enchantments leaves the flags as built.
		boolean show = !iconOverride && !listed.isEmpty();
		// an exact item that hides its own enchantments keeps them hidden
		boolean showable = show && (exact == null || !hidesOwnEnchantments(exact));
		// For an exact item nothing is passed as its own enchantments and glow is off, so its
		// enchantments are never removed. The vanilla enchantment tooltip is shown only when the
		// lore does not list the enchantments itself through the marker.
		if (show) finishEnchantments(icon, exact == null ? enchants : Map.of(),
			exact == null && cfg.getBoolean("glow", false), showable && !usesEnchantments(lines)
		);

		// -1 when unset.
		int slot = cfg.getInt("slot", -1);
		// Config pages count from 1 and are stored from 0. 0, negative or unset all give page 0.
		int page = Math.max(1, cfg.getInt("page", 1)) - 1;
		// Example: 100 becomes 64 and 0 becomes 1.
		int max = clamp(cfg.getInt("max-amount", defaultMax), 1, 64);

		return new ShopEntry(id, kind, currency, price, basePrice, slot, page, max, cfg.getString("permission", ""), label,
			icon, payload, crateId, keys, commands, cfg.getBoolean("run-per-unit", false), costCommands,
			cfg.getString("balance-placeholder", ""), cfg.getString("currency-name", ""), showable);
	}

	/** The icon from cfg as a one-off item spec, with the placeholders filled in. */
	private static ItemStack buildIcon(ConfigurationSection cfg, String name, Material material, Catalog.Defaults d,
		List<String> lore, Map<String, String> placeholders, List<String> enchLore, Logger log) {
		// A copy of the entry's section with the shown material, name and lore set on it.
		ConfigurationSection s = new MemoryConfiguration()
			.createSection(name, cfg.getValues(false));
		// The shown material replaces any `material:` in the copy, so an `icon:` override takes
		// effect. The default name applies only when the entry sets none.
		s.set("material", material.name());
		if (!s.isSet("name")) s.set("name", d.name());
		s.set("lore", expandEnchantments(lore, enchLore));
		return ItemSpec.from(s, name, log).build(placeholders);
	}

	/** The lore marker where the enchantment lines go. */
	static final String ENCHANTMENTS = "%enchantments%";

	/** A line carrying the marker becomes one line per enchantment; the rest pass by untouched. */
	static List<String> expandEnchantments(List<String> lore, List<String> enchLore) {
		// Without a marker the given list itself is returned, not a copy.
		if (!usesEnchantments(lore)) return lore;
		List<String> out = new ArrayList<>(lore.size() + enchLore.size());
		for (String line : lore) {
			// Every marker in the line is replaced. With no enchantments the marker line yields no
			// line at all and is dropped.
			if (line != null && line.contains(ENCHANTMENTS)) for (String e : enchLore) out.add(line.replace(ENCHANTMENTS, e));
			else out.add(line);
		}
		return out;
	}

	/** Does the lore place the enchantments itself. */
	static boolean usesEnchantments(List<String> lore) {
		// Null lines are skipped.
		for (String line : lore) if (line != null && line.contains(ENCHANTMENTS)) return true;
		return false;
	}

	/**
	 * Looked up by name so this class still loads where ItemFlag has no such constant. In that
	 * case it is null and every use checks for that.
	 */
	private static final ItemFlag HIDE_STORED_ENCHANTS = flag("HIDE_STORED_ENCHANTS");

	/** A flag by name, or null where this server does not have it. */
	private static ItemFlag flag(String name) {
		try { return ItemFlag.valueOf(name); }
		catch (IllegalArgumentException gone) { return null; }
	}

	private static void finishEnchantments(ItemStack stack, Map<Enchantment, Integer> own, boolean glow, boolean show) {
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) return;
		// an UNBREAKING the entry did not list came from `glow`
		if (glow && !own.containsKey(Enchantment.UNBREAKING)) meta.removeEnchant(Enchantment.UNBREAKING);
		showEnchantments(meta, show);
		stack.setItemMeta(meta);
	}

	static void showEnchantments(ItemMeta meta, boolean show) {
		List<ItemFlag> flags = new ArrayList<>(3);
		flags.add(ItemFlag.HIDE_ENCHANTS);
		// a book keeps its enchantments as stored enchantments
		if (meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()) {
			// Only books with stored enchantments get these extra flags.
			flags.add(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
			// null where the server has no such flag
			if (HIDE_STORED_ENCHANTS != null) flags.add(HIDE_STORED_ENCHANTS);
		}
		ItemFlag[] flagArray = flags.toArray(new ItemFlag[0]);
		// Removing a flag the meta does not have changes nothing.
		if (show) meta.removeItemFlags(flagArray);
		else meta.addItemFlags(flagArray);
	}

	/** Shows the enchantments on the meta where this entry may show them. */
	public void revealEnchantments(ItemMeta meta) {
		// Does nothing when the entry may not show its enchantments.
		if (showableEnchantments) showEnchantments(meta, true);
	}

	/** True where the item itself hides its enchantments. */
	private static boolean hidesOwnEnchantments(ItemStack stack) {
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) return false;
		// An item with the enchant-hiding flag on its own enchantments counts as hiding them. So
		// does a book whose stored enchantments are hidden by either book flag.
		if (meta.hasEnchants() && meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS)) return true;
		return meta instanceof EnchantmentStorageMeta book && book.hasStoredEnchants()
			&& (meta.hasItemFlag(ItemFlag.HIDE_ADDITIONAL_TOOLTIP)
			|| HIDE_STORED_ENCHANTS != null && meta.hasItemFlag(HIDE_STORED_ENCHANTS));
	}

	/**
	 * The lines for {@code %enchantments%}: the enchantment names with their levels as roman numerals.
	 */
	static List<String> enchantmentLines(Map<Enchantment, Integer> enchantments) {
		List<String> lines = new ArrayList<>(enchantments.size());
		for (Map.Entry<Enchantment, Integer> e : enchantments.entrySet()) {
			String name = pretty(e.getKey().getKey().getKey());
			int level = e.getValue();
			// a level-I enchantment with no higher level is just its name
			lines.add(level == 1 && e.getKey().getMaxLevel() == 1 ? name : name + " " + roman(level));
		}
		return lines;
	}

	/** The enchantments of a stack, stored ones included. */
	private static Map<Enchantment, Integer> enchantmentsOf(ItemStack stack) {
		// Stored enchantments are added after the item's own and replace a same-key level.
		Map<Enchantment, Integer> all = new LinkedHashMap<>(stack.getEnchantments());
		if (stack.getItemMeta() instanceof EnchantmentStorageMeta book) all.putAll(book.getStoredEnchants());
		return all;
	}

	private static final int[] ROMAN_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
	private static final String[] ROMAN_SIGNS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

	/** The roman numeral for a level from 1 to 3999; other levels stay digits. */
	static String roman(int level) {
		// 0 and 4000 stay "0" and "4000". 1994 becomes MCMXCIV by greedy subtraction.
		if (level < 1 || level > 3999) return String.valueOf(level);
		StringBuilder roman = new StringBuilder();
		int rest = level;
		for (int i = 0; i < ROMAN_VALUES.length; i++) while (rest >= ROMAN_VALUES[i]) { roman.append(ROMAN_SIGNS[i]); rest -= ROMAN_VALUES[i]; }
		return roman.toString();
	}

	/** The item from `base64:`, one of it, or null. */
	private static ItemStack exactItem(ConfigurationSection cfg, Logger log) {
		String base64 = cfg.getString("base64", "");
		// Empty or unset means there is no exact item, and no warning is logged.
		if (base64 == null || base64.isEmpty()) return null;
		ItemStack stack = Items.decodeExact(base64);
		if (stack == null) {
			// Returning null makes the entry fall back to `material:`.
			log.warning("Shop: unreadable base64 at " + cfg.getCurrentPath() + " - using `material:` next to it instead.");
			return null;
		}
		stack.setAmount(1); // what a unit price buys is ONE thing
		return stack;
	}

	/**
	 * The button over a bought item: the item with its own lore, followed by the shop's lines. A `name:`
	 * the shop sets wins; otherwise a name the item already has stays.
	 */
	private static ItemStack asButton(ItemStack real, ItemStack button, ConfigurationSection cfg) {
		// A clone, so the stack sold as payload keeps its own meta and amount.
		ItemStack out = real.clone();
		out.setAmount(1);
		ItemMeta to = out.getItemMeta();
		ItemMeta from = button.getItemMeta();
		// Without meta on either side the plain shop button is used.
		if (to == null || from == null) return button;
		// The button's name is used when the shop sets `name:` or the item has none. Without a
		// button name this clears the name.
		if (cfg.isSet("name") || !to.hasDisplayName()) to.setDisplayName(from.hasDisplayName() ? from.getDisplayName() : null);
		List<String> lore = new ArrayList<>();
		if (!cfg.isSet("lore") && to.getLore() != null) lore.addAll(to.getLore()); // a shop `lore:` replaces the item's own
		if (from.getLore() != null) lore.addAll(from.getLore());
		// An empty lore is stored as no lore.
		to.setLore(lore.isEmpty() ? null : lore);
		to.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP, ItemFlag.HIDE_DYE);
		out.setItemMeta(to);
		return out;
	}

	private static Kind parseKind(String token) {
		// Null or blank type means item.
		return switch (token == null ? "item" : token.trim().toLowerCase(Locale.ROOT)) {
			case "item", "" -> Kind.ITEM;
			case "enchantment", "enchant", "book" -> Kind.ENCHANTMENT;
			case "key", "crate", "crate-key" -> Kind.KEY;
			case "command", "commands", "console" -> Kind.COMMAND;
			default -> null;
		};
	}

	private static Material material(String token, ConfigurationSection cfg, String field, Logger log) {
		// An empty token is reported as unknown too.
		Material m = token.isEmpty() ? null : Material.matchMaterial(token.toUpperCase(Locale.ROOT));
		if (m == null) log.warning("Shop: unknown material '" + token + "' at " + cfg.getCurrentPath() + "." + field + " - entry skipped.");
		return m;
	}

	/** Enchantments, a potion effect and firework power on the stack; {@code warn} gates the warnings. */
	private static void dress(ItemStack stack, ConfigurationSection cfg, Map<Enchantment, Integer> enchants, boolean warn, Logger log) {
		String effect = cfg.getString("effect", "");
		int flight = cfg.getInt("flight", -1);
		// Nothing is configured, so the stack stays untouched.
		if (enchants.isEmpty() && effect.isEmpty() && flight < 0) return;
		if (flight >= 0 && stack.getItemMeta() instanceof FireworkMeta rocket) {
			// Power is clamped to 0..3, so flight 5 becomes 3 and -1 never gets here. The warning
			// shows only when warn is set.
			int power = Math.min(3, Math.max(0, flight));
			if (power != flight && warn) log.warning("Shop: flight " + flight + " at "
				+ cfg.getCurrentPath() + " is outside 0-3, using " + power + ".");
			rocket.setPower(power);
			stack.setItemMeta(rocket);
		}
		// The meta is read only after the rocket power was stored on the stack, so writing this
		// meta back keeps the power.
		ItemMeta meta = stack.getItemMeta();
		if (meta == null) return;
		// true lets levels above the enchantment's normal maximum through.
		for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) meta.addEnchant(e.getKey(), e.getValue(), true);

		if (!effect.isEmpty()) {
			PotionEffectType type = effect(effect);
			if (type == null) {
				if (warn) log.warning("Shop: unknown potion effect '" + effect + "' at " + cfg.getCurrentPath() + " - effect ignored.");
			} else if (meta instanceof PotionMeta potion) {
				// Duration is in seconds and converted to ticks at 20 per second: the default of
				// 180 gives 3600 ticks, and the minimum of 1 gives 20. An amplifier of 0 is level
				// I.
				int seconds = Math.max(1, cfg.getInt("duration", 180));
				int amplifier = Math.max(0, cfg.getInt("amplifier", 0));
				// true replaces an existing effect of the same type.
				potion.addCustomEffect(new PotionEffect(type, seconds * 20, amplifier), true);
			} else if (warn) {
				log.warning("Shop: `effect:` at " + cfg.getCurrentPath() + " needs a potion material (POTION, SPLASH_POTION, "
					+ "LINGERING_POTION, TIPPED_ARROW) - effect ignored.");
			}
		}
		stack.setItemMeta(meta);
	}

	/**
	 * The `enchantments:` list, as {@code ID:LEVEL} lines; a line without a level means level 1. Bad lines
	 * are warned about and skipped.
	 */
	private static Map<Enchantment, Integer> enchantments(ConfigurationSection cfg, Logger log) {
		if (!cfg.isSet("enchantments")) return Map.of();

		String where = cfg.getCurrentPath() + ".enchantments";
		List<?> raw;
		// A single string is read as a one-line list.
		if (cfg.isList("enchantments")) raw = cfg.getList("enchantments");
		else if (cfg.isString("enchantments")) raw = List.of(cfg.getString("enchantments"));
		else {
			log.warning("Shop: " + where + " must be a list like ['SHARPNESS:3', 'UNBREAKING:2'] - ignored, the item is"
				+ " sold without enchantments.");
			return Map.of();
		}

		Map<Enchantment, Integer> out = new LinkedHashMap<>();
		for (Object entry : raw) {
			// only quoted text and bare numbers are read
			if (!(entry instanceof String) && !(entry instanceof Number)) {
				log.warning("Shop: '" + entry + "' at " + where + " is not text - write it as 'PROTECTION:4', in quotes."
					+ " Line ignored.");
				continue;
			}
			String text = String.valueOf(entry).trim();
			String enchant = text;
			String levelText = null;
			// split `ID:LEVEL` at the last colon, unless the whole text is a namespaced id without a level
			int colon = text.lastIndexOf(':');
			if (colon > 0) {
				String head = text.substring(0, colon).trim();
				String after = text.substring(colon + 1).trim();
				// Negative numbers match here, so they reach the range check and are refused there
				// rather than being kept in the id.
				if (after.matches("-?\\d+") || head.contains(":") || enchantment(head) != null) {
					enchant = head;
					levelText = after;
				}
			}
			Enchantment e = enchantment(enchant);
			if (e == null) {
				log.warning("Shop: unknown enchantment '" + enchant + "' at " + where + " - line ignored.");
				continue;
			}
			int level = levelText == null ? 1 : level(levelText);
			// Allowed levels are 1 to 255.
			if (level < 1 || level > 255) {
				log.warning("Shop: level '" + levelText + "' of " + enchant + " at " + where + " is not a number from 1 to 255"
					+ " - line ignored.");
				continue;
			}
			// On a duplicate id the later line wins. The map keeps the position of the first one.
			out.put(e, level);
		}
		return out;
	}

	private static int level(String token) {
		// Overflowing text such as "99999999999" throws and also becomes 0.
		try { return Integer.parseInt(token.trim()); }
		catch (NumberFormatException notANumber) { return 0; } // < 1, so it is refused
	}

	private static PotionEffectType effect(String token) {
		NamespacedKey key = key(token);
		return key == null ? null : Registry.EFFECT.get(key);
	}

	private static Enchantment enchantment(String token) {
		if (token == null || token.isEmpty()) return null;
		NamespacedKey key = key(token);
		return key == null ? null : Registry.ENCHANTMENT.get(key);
	}

	private static NamespacedKey key(String token) {
		// "Fire Aspect" becomes "fire_aspect". A key without a namespace goes under minecraft.
		String key = token.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		// A malformed namespaced key gives null, so the lookup reports it as unknown.
		try { return key.contains(":") ? NamespacedKey.fromString(key) : NamespacedKey.minecraft(key); }
		catch (IllegalArgumentException malformedNamespace) { return null; }
	}

	private static String pretty(Object o) {
		// DIAMOND_SWORD becomes "Diamond Sword". Empty words from repeated underscores or spaces
		// are skipped.
		String s = o instanceof Material m ? m.name() : String.valueOf(o);
		StringBuilder out = new StringBuilder(s.length());
		for (String word : s.toLowerCase(Locale.ROOT).replace('_', ' ').split(" ")) {
			if (word.isEmpty()) continue;
			if (!out.isEmpty()) out.append(' ');
			out.append(Character.toUpperCase(word.charAt(0))).append(word, 1, word.length());
		}
		return out.toString();
	}

	private static int clamp(int n, int lo, int hi) { return Math.max(lo, Math.min(hi, n)); }

	public String id() { return id; }
	public Kind kind() { return kind; }
	public Currency currency() { return currency; }
	/** The price of one unit, after the multiplier. */
	public double price() { return price; }
	public double basePrice() { return basePrice; }
	/** The price of exactly {@code amount} units, rounded to the currency. */
	public double totalPrice(int amount) { return currency.round(java.math.BigDecimal.valueOf(price).multiply(java.math.BigDecimal.valueOf(amount)).doubleValue()); }
	public int configuredSlot() { return slot; }
	/** 0-based. */
	public int configuredPage() { return page; }
	public int maxAmount() { return maxAmount; }

	/** Items that do not stack are capped at 36 per purchase. */
	public int effectiveMax() {
		// Keys and commands have no payload and keep maxAmount.
		if (payload != null && payload.getMaxStackSize() <= 1) return Math.min(maxAmount, 36);
		return maxAmount;
	}
	public String permission() { return permission; }
	public String label() { return label; }

	/** The icon, a fresh copy every call. */
	public ItemStack icon() { return icon.clone(); }

	/** What one unit is - a clone, or {@code null} for keys and commands. */
	public ItemStack payload() { return payload == null ? null : payload.clone(); }

	/** An item needs room in the inventory. */
	public boolean needsInventorySpace() { return payload != null; }

	public String crateId() { return crateId; }
	public int keysPerUnit() { return keysPerUnit; }

	/**
	 * The command lines with {@code player}, {@code uuid}, {@code amount} and {@code index} filled in.
	 */
	public List<String> commands(String player, String uuid, int amount, int index) {
		// Map.of rejects null keys and values, so player and uuid must not be null.
		Map<String, String> values = Map.of("player", player, "uuid", uuid, "amount", String.valueOf(amount),
			"index", String.valueOf(index));
		List<String> out = new ArrayList<>(commands.size());
		for (String line : commands) out.add(Text.apply(line, values));
		return out;
	}

	public boolean commandPerUnit() { return commandPerUnit; }

	/** True when cost commands pay for this entry. */
	public boolean paysByCommand() { return !costCommands.isEmpty(); }

	/** `currency-name:`, empty if unset. */
	public String currencyName() { return currencyName; }
	/** `balance-placeholder:`, empty if unset. */
	public String balancePlaceholder() { return balancePlaceholder; }

	/** The cost commands with {@code player}, {@code uuid}, {@code amount}, {@code price} (without a
	 *  trailing .0) and {@code price_raw} filled in. */
	public List<String> costCommands(String player, String uuid, int amount, double price) {
		// Map.of rejects null keys and values, so player and uuid must not be null.
		Map<String, String> values = Map.of("player", player, "uuid", uuid, "amount", String.valueOf(amount),
			"price", trimZero(price), "price_raw", String.valueOf(price));
		List<String> out = new ArrayList<>(costCommands.size());
		for (String line : costCommands) out.add(Text.apply(line, values));
		return out;
	}

	/** {@code 100.0} reads "100". */
	private static String trimZero(double v) {
		// 100.0 gives "100" and 2.5 stays "2.5". Infinity and NaN keep their String.valueOf text.
		if (v == Math.floor(v) && !Double.isInfinite(v)) return String.valueOf((long) v);
		return String.valueOf(v);
	}
}
