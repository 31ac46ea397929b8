/*
 * Callback handed each fully formatted line that a Logger emits.
 */
package app.archive;

public interface LogListener {

    abstract public void onLogLine(Logger aLogger, String aText);
}
