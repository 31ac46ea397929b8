/*
 * A LinkedHashMap in access order, so iteration runs from least to most recently used entry.
 */
package app.archive;

import java.util.LinkedHashMap;

public class BackingMap extends LinkedHashMap {

    public BackingMap() {
        super(16, 0.75f, true);
    }
}
