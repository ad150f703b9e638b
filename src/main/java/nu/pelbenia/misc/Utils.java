package nu.pelbenia.misc;

/**
 * Small string helpers.
 */
public class Utils {
    /**
     * Pads s with c up to width characters; a longer s is returned as it is.
     */
    public static String pad(int width, char c, String s) {
        // Example: pad(5, '.', "ab") gives "ab...".
        StringBuffer sb = new StringBuffer(s);
        while (sb.length() < width)
            sb.append(c);
        return sb.toString();
    }
}
