/*
 * Returns the text argument unchanged and ignores key, so every caller gets back exactly the
 * literal it passed.
 */
package unnamed;

/**
 * Stand-in for the app's string decoder. The first commit writes every string literal as
 * {@code StringDecoder.decode("", "")} and keeps the real values hidden; this stand-in decodes
 * nothing and returns the text as it is given. See README, "Hidden strings".
 */
public class StringDecoder {

    public static String decode(String text, String key) {
        return text;
    }
}
