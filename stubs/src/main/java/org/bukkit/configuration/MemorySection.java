/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in an ordered map; nested maps are held as child sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>(), inline = new HashMap<>();
    private final ConfigurationSection parent;
    private final String name, fullPath;

    /** The root; only a Configuration is one. */
    protected MemorySection() {
        // Nothing here enforces that; Bukkit throws IllegalStateException for a root that is not a
        // Configuration, while here only getRoot's cast fails later.
        parent = null;
        name = fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent;
        name = path;
        fullPath = parent.getCurrentPath().isEmpty() ? path : parent.getCurrentPath() + "." + path;
    }

    /** The section holding the last part of the path, created on the way if asked; else null. */
    private MemorySection owner(String path, boolean create) {
        MemorySection s = this;
        for (int i, j = 0; (i = path.indexOf('.', j)) >= 0; j = i + 1) {
            String k = path.substring(j, i);
            Object next = s.map.get(k);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                s.map.put(k, next = new MemorySection(s, k));
            }
            s = (MemorySection) next;
        }
        return s;
    }

    private static String leaf(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection c) c.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    @Override
    public boolean contains(String path) {
        // Bukkit's contains also finds a value in the root's defaults; this stub has no defaults.
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Configuration getRoot() {
        return parent == null ? (Configuration) this : parent.getRoot();
    }

    @Override
    public ConfigurationSection getParent() {
        return parent;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection s = owner(path, false);
        Object v = s == null ? null : s.map.get(leaf(path));
        return v == null ? def : v;
    }

    /** Maps and sections become (copied) child sections; null removes the key and its comments. */
    @Override
    public void set(String path, Object value) {
        MemorySection s = owner(path, value != null);
        if (s == null) return;
        String k = leaf(path);
        if (value == null) {
            s.map.remove(k);
            s.comments.remove(k);
            s.inline.remove(k);
        } else if (value instanceof Map<?, ?> m) {
            createSection(path, m);
        } else if (value instanceof ConfigurationSection c) {
            createSection(path, c.getValues(false));
        } else {
            s.map.put(k, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return createSection(path, Map.of());
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> map) {
        MemorySection s = owner(path, true), c = new MemorySection(s, leaf(path));
        s.map.put(leaf(path), c);
        map.forEach((k, v) -> c.set(String.valueOf(k), v));
        return c;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // Bukkit's getString returns toString() of any non-null value, sections and lists
        // included; this stub gives the default for those.
        return v == null || v instanceof ConfigurationSection || v instanceof List || v instanceof Map ? def : v.toString();
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** Strings, numbers, booleans and characters of the list as text; never null. */
    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) {
            for (Object o : l) {
                // Any Number is kept here; Bukkit keeps only strings and primitive wrappers, so a
                // BigInteger or BigDecimal item is skipped there.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection c ? c : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Comment lines above the key; a null line is a blank line. */
    @Override
    public List<String> getComments(String path) {
        return comments(path, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return comments(path, true);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        setComments(path, lines, false);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        setComments(path, lines, true);
    }

    private List<String> comments(String path, boolean in) {
        MemorySection s = owner(path, false);
        List<String> l = s == null ? null : (in ? s.inline : s.comments).get(leaf(path));
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    private void setComments(String path, List<String> lines, boolean in) {
        MemorySection s = owner(path, false);
        String k = leaf(path);
        if (s == null || !s.map.containsKey(k)) return;
        Map<String, List<String>> which = in ? s.inline : s.comments;
        if (lines == null || lines.isEmpty()) which.remove(k);
        else which.put(k, new ArrayList<>(lines));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
