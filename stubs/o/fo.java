/* Stand-in for a text helper of the Swrve SDK, kept under the obfuscated name the app calls. */
package o;

public class fo {
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
