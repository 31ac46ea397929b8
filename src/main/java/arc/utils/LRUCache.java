/*
 * Implements Map by handing every Map call to a BackingMap, with entrySet and keySet returning
 * fresh copies rather than the backing sets. Separately, notifyListeners passes a name and entry
 * to each CacheListener in the listeners vector, and only when listenerCount is nonzero; the Map
 * calls themselves notify no one.
 */
package arc.utils;

import app.archive.BackingMap;
import app.archive.CacheListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class LRUCache implements Map {

    private BackingMap map;
    private int listenerCount;
    private Vector listeners;

    public String toString() {
        return map.toString();
    }
    public void clear() {
        map.clear();
    }
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }
    public Set entrySet() {
        // A HashSet copy, so removing from the returned set leaves the cache unchanged.
        return new HashSet(map.entrySet());
    }
    public Object get(Object key) {
        return map.get(key);
    }
    public boolean isEmpty() {
        return map.isEmpty();
    }
    public Set keySet() {
        // Copies into a TreeSet, so keys come back in natural order and must be mutually
        // Comparable; a key that is not makes the copy throw ClassCastException.
        return new TreeSet(map.keySet());
    }
    public Object put(Object key, Object value) {
        return map.put(key, value);
    }
    public void putAll(Map t) {
        map.putAll(t);
    }
    public Object remove(Object key) {
        return map.remove(key);
    }
    public int size() {
        return map.size();
    }
    public Collection values() {
        return map.values();
    }
    public void notifyListeners(Object name,
                                Object entry) {
        // listenerCount, not the size of the vector, decides whether anyone is notified.
        if (listenerCount == 0)
            return;

        for (int i = 0; i < listeners.size(); i++) {
            CacheListener listener = (CacheListener)listeners.get(i);
            listener.entryChanged(name, entry);
        }
    }
    public static Map registry = new HashMap();

}
