/*
 * Reports whether a collection is non-null and holds at least one element.
 */
package app.archive;

import java.util.Collection;

public final class CollectionUtils {

    public static boolean isNotEmpty(Collection c) {
        return c != null && !c.isEmpty();
    }
}
