package net.beltaza.shop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.shop.lib.gui.MenuConfig;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The buy screen, read from {@code menu-buy.yml}.
 *
 * <p>Buttons carry an {@code action} id that names their behaviour: which
 * button changes the amount and by how much, which stack size a button is
 * drawn with, and where the preview is shown.
 */
public final class BuyMenuConfig {

    /** The action ids this plugin relies on. */
    public static final String ACTION_CONFIRM = "confirm";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_PREVIEW = "preview";

    private final MenuConfig menu;
    private final Map<String, Integer> amountChange;
    private final Map<String, Integer> stackSize;
    private final String previewName;
    private final List<String> previewLore;

    private BuyMenuConfig(MenuConfig menu, Map<String, Integer> amountChange,
                          Map<String, Integer> stackSize, String previewName,
                          List<String> previewLore) {
        this.menu = menu;
        this.amountChange = amountChange;
        this.stackSize = stackSize;
        this.previewName = previewName;
        this.previewLore = previewLore;
    }

    /**
     * Parses {@code menu-buy.yml}. A missing {@code items:} section is only
     * reported.
     */
    public static BuyMenuConfig load(YamlConfiguration yaml, Logger log) {
        MenuConfig menu = MenuConfig.load(yaml, "menu.layout", log);
        Map<String, Integer> amountChange = new HashMap<>();
        Map<String, Integer> stackSize = new HashMap<>();
        String previewName = "";
        List<String> previewLore = new ArrayList<>();

        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) {
            log.warning("Shop: menu-buy.yml has no `items:` - the buy screen will be blank.");
        } else {
            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section == null) continue;
                // The action defaults to the section key, so a section named "confirm" needs no
                // action line.
                String action = section.getString("action", key);
                if (section.isSet("amount-change")) {
                    // Keyed by action, so when several sections share an action, the last one read
                    // sets the step.
                    amountChange.put(action, section.getInt("amount-change"));
                }
                if (section.isSet("stack-size")) {
                    int size = section.getInt("stack-size");
                    // Clamped to 1..64. For example, 100 becomes 64 and 0 becomes 1, so the 0
                    // returned by stackSize only ever means "not set".
                    stackSize.put(action, Math.max(1, Math.min(64, size)));
                }
                // If several sections use the preview action, the last one's name and lore are
                // used.
                if (action.equals(ACTION_PREVIEW)) {
                    previewName = section.getString("name", "");
                    previewLore = new ArrayList<>(section.getStringList("lore"));
                }
            }
        }

        // Only a warning is logged; loading continues with no quantity buttons.
        if (amountChange.isEmpty()) {
            log.warning("Shop: no button in menu-buy.yml has `amount-change:` - players will "
                    + "not be able to change the quantity.");
        }
        // Wrapped read-only, so menus cannot alter the shared config.
        return new BuyMenuConfig(menu, Collections.unmodifiableMap(amountChange),
                Collections.unmodifiableMap(stackSize), previewName,
                Collections.unmodifiableList(previewLore));
    }

    public MenuConfig menu() { return menu; }

    /** A quantity button's step, or {@code null} when the button merely sits there. */
    public Integer amountChange(String action) { return amountChange.get(action); }

    /** The stack size a button is drawn with, or 0 for "leave the item as is". */
    public int stackSize(String action) { return stackSize.getOrDefault(action, 0); }

    /** The preview tile's name template. */
    public String previewName() { return previewName; }

    /**
     * An empty list means the preview keeps the good's own lore.
     */
    public List<String> previewLore() { return previewLore; }
}
