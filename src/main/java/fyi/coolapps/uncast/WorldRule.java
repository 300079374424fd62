/*
 * The worlds section of config.yml: a mode and a list of world names. mode parses the configured
 * word, and applies answers for one world name whether the plugin acts there.
 */
package fyi.coolapps.uncast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Where the plugin acts: every world except the listed ones, or only the listed ones. */
final class WorldRule {

    enum Mode { EXCEPT, ONLY }

    final Mode mode;
    /** The names as configured, in a copy nobody can change afterwards. */
    final List<String> names;

    WorldRule(Mode mode, List<String> names) {
        this.mode = mode;
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
    }

    /** except or only, in any case and trimmed; null for anything else. */
    static Mode mode(String text) {
        if (text == null) {
            return null;
        }
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "except":
                return Mode.EXCEPT;
            case "only":
                return Mode.ONLY;
            default:
                return null;
        }
    }

    /** EXCEPT acts in every world not listed, ONLY in the listed ones alone. */
    boolean applies(String world) {
        return names.contains(world) == (mode == Mode.ONLY);
    }
}
