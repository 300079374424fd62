/*
 * Parses the short durations used in config.yml, such as actions.within: a positive whole number
 * followed by s, m or h. Anything else gives -1, which the caller reports and replaces.
 */
package fyi.coolapps.uncast;

/** Durations written the way people write them in a config: 30s, 10m, 1h. */
final class Times {

    private Times() {
    }

    /**
     * The duration in milliseconds, or -1 for null, zero, a sign, a fraction, a missing or
     * unknown unit, or a number too large for a long.
     */
    static long duration(String text) {
        if (text == null) {
            return -1;
        }
        String t = text.trim();
        if (t.length() < 2) {
            return -1;
        }
        long unit;
        switch (Character.toLowerCase(t.charAt(t.length() - 1))) {
            case 's':
                unit = 1_000L;
                break;
            case 'm':
                unit = 60_000L;
                break;
            case 'h':
                unit = 3_600_000L;
                break;
            default:
                return -1;
        }
        String digits = t.substring(0, t.length() - 1);
        // Only ASCII digits: parseLong alone would also take a sign and digits of other scripts.
        for (int i = 0; i < digits.length(); i++) {
            char c = digits.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
        }
        try {
            long n = Long.parseLong(digits);
            return n > 0 ? Math.multiplyExact(n, unit) : -1;
        } catch (NumberFormatException | ArithmeticException tooBig) {
            return -1;
        }
    }
}
