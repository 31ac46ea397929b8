/*
 * Provides one shared FixedCompression at the Deflater default level.
 */
package app.archive;

import java.util.zip.Deflater;

public class CompressionLevels {
    public static final FixedCompression DEFAULT = new FixedCompression(Deflater.DEFAULT_COMPRESSION);
}
