/*
 * Builds the startup banner: multi-line ASCII art with version and tier, or one line whose
 * separator depends on consoleIsUtf8.
 */
package fyi.coolapps.uncast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The startup banner.
 */
final class Banner {

    private Banner() {
    }

    /**
     * The banner in plain ASCII: a small picture, the wordmark, then the
     * version line.
     */
    static String art(String version, String tier) {
        return "\n"
                + "    .-------.\n"
                + "    |  ~~~  |\n"
                + "    | ~~~~~ |       U N C A S T\n"
                + "    '-.___.-'       v" + version + " - " + tier + " - maker.example\n"
                + "        :           no more lava casts\n"
                + "        x";
    }

    /**
     * The one-line version; uses a middle dot as separator when the console
     * takes UTF-8, else a bar.
     */
    static String line(String version, String tier, boolean utf8) {
        // The middle dot only when the console is judged to write UTF-8, since another charset may
        // garble it.
        String sep = utf8 ? " \u00B7 " : " | ";
        return "Uncast v" + version + sep + tier + sep + "maker.example";
    }

    /** Best guess at whether this console writes UTF-8. */
    static boolean consoleIsUtf8() {
        // The newer stdout property is tried first, then the older one, then the default charset;
        // an unknown or invalid charset name gives false.
        String name = System.getProperty("stdout.encoding");
        if (name == null || name.trim().isEmpty()) {
            name = System.getProperty("sun.stdout.encoding");
        }
        try {
            Charset cs = name != null && !name.trim().isEmpty() ? Charset.forName(name.trim())
                    : Charset.defaultCharset();
            return StandardCharsets.UTF_8.equals(cs);
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
