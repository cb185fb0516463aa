package net.beltaza.shop;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** One player's balances: main currency plus a count per crate key. Not thread safe by itself. */
public final class ShopData {

    private final UUID uuid;
    private long points;
    private final Map<String, Integer> keys = new LinkedHashMap<>();
    private boolean dirty;

    public ShopData(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID uuid() {
        return uuid;
    }

    public long points() {
        return points;
    }

    /**
     * Zero or negative amounts are ignored and leave the data clean.
     */
    public void addPoints(long amount) {
        if (amount <= 0L) {
            return;
        }
        points += amount;
        dirty = true;
    }

    /**
     * Negative values store as 0; the data is marked dirty only when the value actually changes.
     */
    public void setPoints(long value) {
        long clamped = Math.max(0L, value);
        if (clamped == points) {
            return;
        }
        points = clamped;
        dirty = true;
    }

    /**
     * All or nothing: returns false without change when the balance is short; a non-positive
     * amount succeeds without doing anything.
     */
    public boolean takePoints(long amount) {
        if (amount <= 0L) {
            return true;
        }
        if (points < amount) {
            return false;
        }
        points -= amount;
        dirty = true;
        return true;
    }

    /** Keys the player holds for {@code keyId}. 0 if none. */
    public int keys(String keyId) {
        return keys.getOrDefault(normalise(keyId), 0);
    }

    public void addKeys(String keyId, int amount) {
        if (amount <= 0) {
            return;
        }
        keys.merge(normalise(keyId), amount, Integer::sum);
        dirty = true;
    }

    /** Sets an exact key count. */
    public void setKeys(String keyId, int amount) {
        final String key = normalise(keyId);
        int clamped = Math.max(0, amount);
        // A count of 0 removes the entry rather than storing it, so empty() can become true again.
        Integer previous = clamped == 0 ? keys.remove(key) : keys.put(key, clamped);
        if ((previous == null ? 0 : previous) != clamped) {
            dirty = true;
        }
    }

    /** Takes {@code amount} keys. Returns false and changes nothing when there aren't enough. */
    public boolean takeKeys(String keyId, int amount) {
        if (amount <= 0) {
            return true;
        }
        final String key = normalise(keyId);
        int current = keys.getOrDefault(key, 0);
        if (current < amount) {
            return false;
        }
        setKeys(key, current - amount);
        return true;
    }

    /**
     * Read-only view over the live map, not a copy.
     */
    public Map<String, Integer> allKeys() {
        return Collections.unmodifiableMap(keys);
    }

    /**
     * Key ids compare trimmed, lower-case and with spaces as underscores: " Vote Key" becomes
     * "vote_key"; null becomes "".
     */
    private static String normalise(String keyId) {
        return keyId == null ? "" : keyId.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public boolean empty() {
        return points == 0L && keys.isEmpty();
    }

    public boolean dirty() {
        return dirty;
    }

    /**
     * Called by the store once the balance has been captured for writing.
     */
    void clean() {
        dirty = false;
    }

    // Loading never marks dirty, so a player who only logs in does not rewrite the file.

    void restorePoints(long value) {
        points = Math.max(0L, value);
    }

    void restoreKeys(String keyId, int amount) {
        // Non-positive counts are dropped, matching setKeys, which never stores 0.
        if (amount > 0) {
            keys.put(normalise(keyId), amount);
        }
    }
}
