/*
 * Value type for e-mail addresses that keeps values unchanged and accepts any text containing an
 * at sign.
 */
package arc.dtype;

import app.archive.ValueType;

public class EmailAddressType extends ValueType
{
  @Override
  public String format(final Object value)
  {
    return value.toString();
  }
  @Override
  public Class valueClass()
  {
    // Null keeps DataTypeFactory.findType from ever selecting this type.
    return null;
  }
  @Override
  public boolean matches(final String value)
  {
    return EmailAddressType.hasAtSign(value);
  }
  @Override
  public Object parse(final Object value)
  {
    return value;
  }
  @Override
  public String describe()
  {
    return "E-mail address of the form recipient@domain";
  }
  @Override
  public String typeName()
  {
    return emailTypeName();
  }
  public static String emailTypeName()
  {
    return "email-address";
  }
  public static boolean hasAtSign(final String emailAddress)
  {
    // Only the presence of the sign matters, so "x@" and "@" both pass; a null argument throws
    // NullPointerException.
    final int off = emailAddress.indexOf('@');
    if (off == -1)
      return false;
    return true;
  }
  public static final EmailAddressType INSTANCE = new EmailAddressType();
}
