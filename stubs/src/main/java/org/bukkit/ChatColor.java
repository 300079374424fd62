/* Stand-in for the Bukkit API, written from Uncast's calls. */
package org.bukkit;

/** Chat colours: '§' plus a code char. */
public enum ChatColor {
    GRAY('7'), YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';
    private final char code;

    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "" + COLOR_CHAR + code; }

    /** Turns alt followed by a colour or format code (either case) into '§' and that code. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            if (c[i] == alt && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
                c[i] = COLOR_CHAR;
                c[i + 1] = Character.toLowerCase(c[i + 1]);
            }
        }
        return new String(c);
    }

    /** Drops every '§' together with the char after it. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?s)\u00A7.", "");
    }
}
