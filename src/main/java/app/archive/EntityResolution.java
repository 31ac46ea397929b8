/*
 * Passes an entity name through the static resolver and falls back to the name itself when there
 * is no resolver or it returns null.
 */
package app.archive;

public class EntityResolution
  
{
  private static EntityResolver resolver;

  static {
    EntityResolution.resolver = null;
  }
  
  public static String resolveEntity(String entityName) {
    if (EntityResolution.resolver == null) {
      return entityName;
    }
    String resolved = EntityResolution.resolver.resolve(entityName);
    if (resolved == null) {
      return entityName;
    }
    return resolved;
  }
}
