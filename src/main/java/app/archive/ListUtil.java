package app.archive;

import java.util.ArrayList;
import java.util.List;

public final class ListUtil {

    private ListUtil() {
    }

    /**
     * Adds the item to the list, creating the list when it is null, and returns the list.
     */
    public static List append(List list, Object item) {
        if (list == null) {
            list = new ArrayList();
        }
        list.add(item);
        return list;
    }

    /**
     * A null list counts as empty, matching how append treats null.
     */
    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }
}
