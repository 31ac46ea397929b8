/*
 * Value type for keywords: any non-null string matches unless a dictionary reference is set, in
 * which case the string must be contained in that dictionary. Values are kept as given.
 */
package app.archive;

public class KeywordType
  extends ValueType
{
  public static final KeywordType INSTANCE = new KeywordType();

  private DictionaryReference dictionary = null;

  public static String defaultTypeName()
  {
    return "keyword";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public boolean matches(String s)
  {
    if (s == null)
      return false;
    if (this.dictionary != null)
    {
      try
      {
        // A failure to load or query the dictionary counts as no match rather than as an error.
        if (!this.dictionary.getDictionary().contains(s))
          return false;
      }
      catch (Throwable e)
      {
        return false;
      }
    }
    return true;
  }

  @Override
  public Object parse(Object obj)
  {
    return obj;
  }

  @Override
  public Class valueClass()
  {
    return null;
  }

  @Override
  public String format(Object obj)
  {
    return obj.toString();
  }

  @Override
  public String describe()
  {
    String s = "";
    if (this.dictionary == null)
      s = "a keyword";
    else
      s = "a term contained in the dictionary "+this.dictionary.getName();
    return s;
  }

}
