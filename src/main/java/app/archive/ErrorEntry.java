/*
 * Holds one logged message: its level, which ErrorLog sets to 1 for warning, 2 for error or 3 for
 * fatal, plus location and text.
 */
package app.archive;

class ErrorEntry 
{
  private int level;
  private String location;
  private String message;
  
  public ErrorEntry(int level, String location, String message) {
    this.level = level;
    this.location = location;
    this.message = message;
  }

  public int getLevel() {
    return this.level;
  }


  public String getLocation() {
    return this.location;
  }


  public String getMessage() {
    return this.message;
  }
}
