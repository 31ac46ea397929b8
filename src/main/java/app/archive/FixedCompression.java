/*
 * Hands out a new Deflater at one fixed level on each call, so each caller owns the one it gets.
 */
package app.archive;

import java.util.zip.Deflater;

public class FixedCompression {
    private int level;

    public FixedCompression(int level) {
        this.level = level;
    }

    public Deflater newDeflater() {
        return new Deflater(level);
    }
}
