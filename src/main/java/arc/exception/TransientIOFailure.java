/*
 * IOException subtype, so it can pass through any method declaring IOException.
 */
package arc.exception;

import java.io.IOException;

public class TransientIOFailure extends IOException
{
}
