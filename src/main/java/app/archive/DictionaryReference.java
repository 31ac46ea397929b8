package app.archive;

/**
 * Reference to a dictionary used by a document or other resource.
 */
public class DictionaryReference implements DictionaryListener
{
  public DictionaryReference()
  {    
  }
  @Override
  public boolean equals(Object object)
  {
    if(object instanceof DictionaryReference)
    {
      DictionaryReference other = (DictionaryReference)object;
      // Equality is by name only; a null name (the default dictionary) equals only a null name.
      return StringUtils.equals(getName(), other.getName());
    }
    else return false;
  }
  @Override
  public int hashCode()
  {
    return getName() == null ? 0 : getName().hashCode();
  }
  /**
   * Gets the name of the referenced dictionary.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get a dictionary object for this dictionary, resolving it on first use
   * and registering this reference as its listener.
   */  
  public synchronized Dictionary getDictionary()
  {
    // Resolved once and cached; later calls return the same instance and do not add the listener
    // again.
    if(dictionary == null) 
    {
      // A null name resolves to the default dictionary.
      dictionary = DictionaryFactory.getDictionary(name);
      dictionary.addListener(this);
    }
    return dictionary;
  }
  
  /** 
   * Returns the dictionary name.
   */
  @Override
  public String toString()
  {
    return getName();
  }
  
  private String name;
  private Dictionary dictionary;
}
