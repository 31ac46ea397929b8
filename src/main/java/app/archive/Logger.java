/*
 * Formats log messages into single lines, writes them to a print stream and then hands each
 * finished line to the registered listeners. log applies the process-wide level switches only when
 * the instance is filtered, while emit writes unconditionally. Both are synchronized per instance,
 * so lines and listener calls from one logger do not interleave. format builds the line for both
 * instance logging and the static logTo, in this order: thread, app name and version, tag,
 * timestamp, level name, message.
 */
package app.archive;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class Logger {

    /**
     * aMsgType indexes enabledLevels directly, so only 0 to 8 are valid; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isEnabled(int aMsgType) {
        return enabledLevels[aMsgType];
    }

    public synchronized void log(int aMsgType, String aMsg) {
        if (filtered) {
            if (!isEnabled(aMsgType)) return;
        }
        emit(aMsgType, aMsg);
    }

    public synchronized void emit(int aMsgType, String aMsg) {
        // The tag appears only when includeTag is set; listeners receive exactly the text written
        // to the stream.
        String fullMsg = format(aMsgType, includeTag ? tag : null, aMsg, includeThread);
        this.output.println(fullMsg);
        this.output.flush();
        for (int i = 0; i < this.listeners.size(); i++) {
            ((LogListener)this.listeners.elementAt(i)).onLogLine(this, fullMsg);
        }
    }

    public static void logTo(PrintStream aOut, int aMsgType, String aMsg) {
        aOut.println(format(aMsgType, null, aMsg, true));
    }

    /**
     * For example, thread 12 named main, no app name, version or tag, level 2 and message disk
     * full give [12 main],TIMESTAMP:WARN:disk full, where TIMESTAMP follows the dd-MMM-yyyy
     * HH:mm:ss.SSS pattern.
     */
    public static String format(int aMsgType, String aInstanceTag, String aMsg, boolean aIncludeThread) {
        StringBuffer buf = new StringBuffer(1024);
        if (aIncludeThread) {
            Thread t = Thread.currentThread();
            buf.append("[").append(t.getId()).append(" ").append(t.getName()).append("]").append(",");
        }

        if (appName != null) {
            buf.append("app=").append(appName).append(",");
        }
        if (appVersion != null) {
            buf.append("version=").append(appVersion).append(",");
        }

        if (aInstanceTag != null) {
            buf.append(aInstanceTag).append(",");
        }
        // A new SimpleDateFormat per call means concurrent callers of this static method never
        // share one, which matters because SimpleDateFormat is not thread-safe.
        buf.append(new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss.SSS").format(Time.currentDate()));
        buf.append(":").append(levelName(aMsgType)).append(":").append(aMsg);
        return buf.toString();
    }

    /**
     * Maps level numbers to the names printed in each line; any number outside 0 to 8 prints
     * UNKNOWN.
     */
    private static String levelName(int aLevel) {
        switch (aLevel) {
            case 3 :
                return "INFO";
            case 1 :
                return "ERROR";
            case 2 :
                return "WARN";
            case 8 :
                return "DEBUG";
            case 4 :
                return "IN";
            case 5 :
                return "OUT";
            case 6 :
                return "EXEC-TIME";
            case 7 :
                return "NESTED";
            case 0 :
                return "AUTH";
            default :
                return "UNKNOWN";
        }
    }

    /**
     * One switch for each level from 0 to 8, all on at start, so a filtered logger drops nothing
     * until a switch is cleared.
     */
    private static boolean[] enabledLevels = new boolean[] {
                true, true, true, true, true, true, true, true, true
    };

    private String tag;
    private PrintStream output;
    private Vector listeners;
    private boolean filtered;
    private boolean includeThread, includeTag;

    private static String appName = null;
    private static String appVersion = null;
}
