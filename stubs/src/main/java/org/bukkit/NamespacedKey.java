/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit;

/** A "namespace:key" identifier. */
public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final String NAMESPACE_CHARS = "[a-z0-9._-]+", KEY_CHARS = "[a-z0-9._/-]+";
    private final String namespace, key;

    /**
     * Private here and without a length check; Bukkit's constructor is public and also rejects a
     * "namespace:key" of 256 or more characters.
     */
    private NamespacedKey(String namespace, String key) {
        if (!namespace.matches(NAMESPACE_CHARS)) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!key.matches(KEY_CHARS)) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) { return new NamespacedKey(MINECRAFT, key); }

    /** "ns:key" or "key" (minecraft); null when malformed. */
    public static NamespacedKey fromString(String string) {
        if (string == null || string.isEmpty()) throw new IllegalArgumentException("Input string must not be empty or null");
        String[] parts = string.split(":", -1);
        if (parts.length > 2) return null;
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : MINECRAFT, k = parts[parts.length - 1];
        return ns.matches(NAMESPACE_CHARS) && k.matches(KEY_CHARS) ? new NamespacedKey(ns, k) : null;
    }

    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return toString().hashCode(); }
}
