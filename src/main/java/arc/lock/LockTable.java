/*
 * Static, class-wide lock map and lock handle, starting empty and null.
 */
package arc.lock;

import app.archive.ArchiveMarker;

import java.util.HashMap;
import java.util.Map;

public class LockTable
{
  private static Map locks = new HashMap();
  private static ArchiveMarker lockHandle = null;
}
