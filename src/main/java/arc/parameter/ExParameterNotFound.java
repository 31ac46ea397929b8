/*
 * NotFoundException subtype whose message names the missing parameter id.
 */
package arc.parameter;

import arc.exception.NotFoundException;

public class ExParameterNotFound extends NotFoundException
{
  public ExParameterNotFound(final String id)
  {
    super("The parameter '" + id + "' not found");
  }
}
