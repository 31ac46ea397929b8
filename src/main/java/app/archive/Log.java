/*
 * Writes an error line naming its source to standard error through Logger at level 1, followed by
 * the stack trace.
 */
package app.archive;

public final class Log {

    private Log() {
    }

    public static void error(String source, Throwable t) {
        Logger.logTo(System.err, 1, source + ": " + t);
        t.printStackTrace(System.err);
    }
}
