/*
 * Checks strings against an identifier rule: a length within inclusive bounds, a first character
 * that is a letter, an underscore or an extra character, and later characters from a wider set.
 * When namespaces are allowed, one ':' may split the identifier, as in ns:id; DEFAULT allows no
 * namespace and NAMESPACED allows one. Values are kept as given: parse returns its input and
 * format uses toString.
 */
package app.archive;

public class IdentifierType
  extends ValueType
{
  public static final IdentifierType DEFAULT = new IdentifierType();
  public static final IdentifierType NAMESPACED = new IdentifierType(
    true, Integer.MAX_VALUE);

  private boolean allowNamespace = false;
  private int minLength = 1;
  private int maxLength = Integer.MAX_VALUE;
  private char[] extraChars = null;

  public IdentifierType()
  {
    // nothing to do
  }

  public IdentifierType(boolean allowNamespace, int maxLength)
  {
    this(allowNamespace, 1, maxLength);
  }

  public IdentifierType(boolean allowNamespace, int minLength, int maxLength)
  {
    this(allowNamespace, minLength, maxLength, null);
  }

  public IdentifierType(boolean allowNamespace, int minLength, int maxLength, char[] extraChars)
  {
    this.allowNamespace = allowNamespace;
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.extraChars = extraChars;
  }

  public static String defaultTypeName()
  {
    return "identifier";
  }

  @Override
  public String typeName()
  {
    return defaultTypeName();
  }

  @Override
  public boolean matches(String s)
  {
    // Length is checked first, so with the default minimum of 1 the empty string fails.
    if (s == null || s.length() < this.minLength || s.length() > this.maxLength)
      return false;

    boolean namespaceFound = false;

    for (int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      if (i == 0)
      {
        if (!isIdentifierStart(c, this.extraChars))
          return false;
      }
      else
      {
        // ':' is tested before the extra characters, so listing it in extraChars does not admit it
        // after the first position when namespaces are off.
        if (c == ':')
        {
          //at most one namespace separator, and only if namespaces are allowed
          if (!this.allowNamespace)
            return false;
          // Example with NAMESPACED: "ns:id" matches, while "a:b:c" fails at its second ':'.
          if (namespaceFound)
            return false;
          namespaceFound = true;
        }
        else
        {
          if (!isIdentifierPart(s.charAt(i), this.extraChars))
            return false;
        }
      }
    }

    return true;
  }

  public static boolean isIdentifierStart(char c, char[] extraChars)
  {
    // Character.isLetter accepts any Unicode letter, not only a-z and A-Z; digits, '-' and '.' are
    // not allowed first unless they are listed in extraChars.
    if (Character.isLetter(c) || (c == '_'))
      return true;
    if (extraChars != null)
    {
      for (char ec : extraChars)
      {
        if (ec == c)
          return true;
      }
    }
    return false;
  }

  public static boolean isIdentifierPart(char c, char[] extraChars)
  {
    // Later positions add digits, '-' and '.' to the start set, so "a-1.b" passes.
    if (Character.isLetterOrDigit(c) || (c == '_') || (c == '-') || (c == '.'))
      return true;
    if (extraChars != null)
    {
      for (char ec : extraChars)
      {
        if (ec == c)
          return true;
      }
    }
    return false;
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
    if (this.allowNamespace)
      s = "a namespace qualfied identifier - namespace separated by ':' is optional (e.g. ns:id)";
    else
      s = "an identifier";
    if (this.maxLength == Integer.MAX_VALUE)
      s += " that can include the following characters: "+("[a-z,A-Z,_] followed by any number of [a-z,A-Z,0-9,_,-,.]");
    else
      s += " (up to "+this.maxLength+" characters) that can include the following characters: "+("[a-z,A-Z,_] followed by any number of [a-z,A-Z,0-9,_,-,.]");
    return s;
  }

}
