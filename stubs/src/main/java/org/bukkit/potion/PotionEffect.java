/* Stand-in for the Bukkit API (stubs/): only the members this plugin calls. */
package org.bukkit.potion;

import java.util.Objects;

/** An effect of a type, for a duration in ticks, at an amplifier (0 = level I). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public boolean equals(Object o) {
        // Only type, duration and amplifier are compared here, unlike Bukkit, whose equals also
        // compares the ambient and particle flags.
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier;
    }
    @Override public int hashCode() { return Objects.hash(type, duration, amplifier); }
    @Override public String toString() { return type.getKey().getKey() + ":" + duration + "t-x" + amplifier; }
}
