/*
 * Tests whether a tab tag is "NEW", ignoring case and treating null as false.
 */
package es.fenralio.schoolmates.main.feed;

public final class FeedTypeUtils {
    public static boolean isNewType(String tag) {
        if (tag != null) {
            return tag.equalsIgnoreCase("NEW");
        }
        return false;
    }

}
