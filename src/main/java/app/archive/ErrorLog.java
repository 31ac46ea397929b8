/*
 * Collects warnings, errors and fatal messages in the order they arrive and keeps a count per
 * severity. The warning, error and fatal methods add an ErrorEntry with level 1, 2 or 3 through
 * addEntry, which creates the vector on first use, and then raise the matching counter. format
 * renders the list as one line of numbered entries, and clear empties the list and zeroes the
 * counters.
 */
package app.archive;

import java.util.Vector;

public class ErrorLog 
{
  private int warningCount;
  private int errorCount;
  private int fatalCount;
  /**
   * Stays null until the first message, so a log that is never used holds no vector.
   */
  private Vector entries;
  
  public ErrorLog() {
    this.warningCount = 0;
    this.errorCount = 0;
    this.fatalCount = 0;
    this.entries = null;
  }
  
  public void clear() {
    // The counters only rise after addEntry has created the vector, so while it is null they are
    // already zero and need no reset.
    if (this.entries != null) {
      this.entries.clear();
      this.warningCount = 0;
      this.errorCount = 0;
      this.fatalCount = 0;
    }
  }
  
  public void warning(String location, String message) {
    addEntry(new ErrorEntry(1, location, message));
    this.warningCount++;
  }
  
  public void error(String location, String message) {
    addEntry(new ErrorEntry(2, location, message));
    this.errorCount++;
  }
  
  public void fatal(String location, String message) {
    addEntry(new ErrorEntry(3, location, message));
    this.fatalCount++;
  }
  
  public int getWarningCount() {
    return this.warningCount;
  }
  
  public int getErrorCount() {
    return this.errorCount;
  }
  
  public int getFatalCount() {
    return this.fatalCount;
  }
  
  /**
   * Returns null when all three counts are zero. Otherwise every entry is joined into one string;
   * a warning at "a" saying "x" renders as "[1, WARNING]: at a: x ".
   */
  public String format() 
  {
    int warnings = getWarningCount();
    int errors = getErrorCount();
    int fatals = getFatalCount();
    if ((warnings != 0) || (errors != 0) || (fatals != 0)) {
      StringBuilder sb = new StringBuilder(1024);
      for (int i = 0; i < this.entries.size(); i++) {
        ErrorEntry ee = (ErrorEntry)this.entries.get(i);
        sb.append("[").append(String.valueOf(i + 1)).append(", ");
        switch (ee.getLevel()) {
          case 1: 
            sb.append("WARNING"); 
            break;
          case 2: 
            sb.append("ERROR"); 
            break;
          // Only levels 1 to 3 are ever created here, so no other label is needed.
          case 3: 
            sb.append("FATAL");
        }
        
        sb.append("]: ");
        if (ee.getLocation() != null) {
          sb.append("at ").append(ee.getLocation()).append(": ");
        }
        
        // The trailing space separates entries, so the result always ends with a space.
        sb.append(ee.getMessage()).append(" ");
      } 
      return sb.toString();
    } 

    return null;
  }
  
  private void addEntry(ErrorEntry e) {
    if (this.entries == null) {
      this.entries = new Vector();
    }
    this.entries.add(e);
  }
}
