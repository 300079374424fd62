/*
 * Holds the drop and spread caps for the general entry and for each rank, read from a config
 * section by load. load starts from a parent's values, or from the defaults when no parent is
 * given. It then overrides only the keys the section actually sets, and passes each number through
 * bounded. bounded turns the raw value into an int and clamps it to 1..MAX_DROP or 1..MAX_SPREAD.
 * An entry loaded with another entry as parent therefore inherits every cap it leaves unset.
 */
package fyi.coolapps.uncast;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/** The uncast limits: the drop and the spread, one for everyone and one per rank. */
final class Limits {

    /** Name of the limits that apply to everyone. */
    static final String GENERAL = "general";

    /**
     * The defaults apply only when there is no parent. A set value that can't be parsed keeps the
     * parent's value or this default, whichever was in effect.
     */
    static final int DEFAULT_DROP = 12;
    static final int DEFAULT_SPREAD = 128;
    /**
     * These are the upper ends of the clamp in bounded. The lower end is 1 for both.
     */
    static final int MAX_DROP = 512;
    static final int MAX_SPREAD = 100_000;

    final String name;
    final int maxDrop;
    final int maxSpread;
    /**
     * Always false for the general entry, whatever its section says; see load.
     */
    final boolean bypass;

    Limits(String name, int maxDrop, int maxSpread, boolean bypass) {
        this.name = name;
        this.maxDrop = maxDrop;
        this.maxSpread = maxSpread;
        this.bypass = bypass;
    }

    /**
     * One entry of the config. A value left unset keeps the parent's value, or the default when there is no
     * parent. Numbers outside the usable range are pulled in with a warning; a value that is not a whole
     * number keeps that fallback. bypass is read for ranks only, never for the general entry.
     */
    static Limits load(String name, ConfigurationSection section, Limits parent, Logger log) {
        int drop = parent != null ? parent.maxDrop : DEFAULT_DROP;
        int spread = parent != null ? parent.maxSpread : DEFAULT_SPREAD;
        boolean bypass = false;

        // The prefix only shapes the key named in warnings. The general entry warns about
        // max-drop, while a rank named vip warns about ranks.vip.max-drop.
        String prefix = GENERAL.equals(name) ? "" : "ranks." + name + ".";
        if (section != null) {
            if (section.isSet("max-drop")) {
                drop = bounded(section.get("max-drop"), 1, MAX_DROP, drop, prefix + "max-drop", log);
            }
            if (section.isSet("max-spread")) {
                spread =
                        bounded(
                                section.get("max-spread"),
                                1,
                                MAX_SPREAD,
                                spread,
                                prefix + "max-spread",
                                log);
            }
            // A bypass set under the general entry is ignored, so the limits that apply to
            // everyone can never become a bypass.
            if (section.isSet("bypass") && !GENERAL.equals(name)) {
                bypass = section.getBoolean("bypass", false);
            }
        }
        return new Limits(name, drop, spread, bypass);
    }

    /**
     * Returns the parsed value when it lies in min..max. A value out of range is clamped, and text
     * that isn't a whole number returns the fallback; both cases log a warning under the given
     * key.
     */
    private static int bounded(
            Object raw, int min, int max, int fallback, String key, Logger log) {
        int value;
        try {
            // Parsing goes through the string form, so a config number 12 and the text "12" both
            // parse. Values such as 12.5, 1e3 or one beyond the int range throw instead, and they
            // keep the fallback rather than being clamped.
            value = Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            log.warning(
                    key
                            + ": \""
                            + raw
                            + "\" is not a whole number; using "
                            + fallback
                            + ".");
            return fallback;
        }
        if (value < min || value > max) {
            // Example for max-drop: 0 becomes 1 and 600 becomes 512, each with a warning naming
            // the clamped value.
            int clamped = Math.max(min, Math.min(max, value));
            log.warning(key + ": " + value + " is out of range (" + min + " to " + max + "); using " + clamped + ".");
            return clamped;
        }
        return value;
    }
}
