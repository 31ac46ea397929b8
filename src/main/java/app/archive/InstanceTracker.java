/*
 * Keeps a process-wide count of registered objects, raised by register and lowered by unregister
 * under the class lock; the objects and contexts passed in are not stored.
 */
package app.archive;

import java.util.HashMap;
import java.util.Map;

public class InstanceTracker {

    public static synchronized void register(Object aObject, Object aContext) {
        instanceCount++;
    }

    public static synchronized void unregister(Object aObject, Object aContext) {
        instanceCount--;
    }

    private static int instanceCount = 0;
    private static Map registry = new HashMap();

}
