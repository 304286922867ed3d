package unnamed;

/** Text helpers for script conditions. */
public class TextUtil {
    // The integer written in s between from (inclusive) and to (exclusive), e.g. "-100".
    public static int parseValue(String s, int from, int to) {
        // An empty or non-numeric range throws NumberFormatException; bounds outside s throw
        // IndexOutOfBoundsException.
        return Integer.parseInt(s.substring(from, to));
    }
}
