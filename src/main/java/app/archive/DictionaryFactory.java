/*
 * Hands out dictionaries through one static resolver and throws if no resolver is set.
 */
package app.archive;

import lombok.SneakyThrows;

/**
 * Provides access to dictionaries.
 */
public class DictionaryFactory
{
  @SneakyThrows
  public static synchronized Dictionary getDefault()
  {
    if(resolver == null) throw new Exception("Dictionary resolver has not been registered.");
    
    return resolver.resolveDefault();
  }
  
  @SneakyThrows
  public static Dictionary getDictionary(String name)
  {
    if(resolver == null) throw new Exception("Dictionary resolver has not been registered.");
    
    if(name == null) return getDefault();
    
    return resolver.resolve(name);
  }
  
  private static DictionaryResolver resolver = null;
}
