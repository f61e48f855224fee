package ch.cern.trackandtrace.utils;

/**
 * Null-safe checks for strings, editable text and other character sequences.
 */
public class StringUtils {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private StringUtils() {
    }

    /**
     * @return true for null and for a sequence of length 0. Whitespace counts as content, so " "
     * is not empty.
     */
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * @return the negation of isEmpty: true when the sequence has at least one character.
     */
    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * @return the value itself, or "" when it is null.
     */
    public static String stringOrEmptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
