/*
 * Base class for XML writers. It keeps the version string, "1.0" by default, which escaping
 * consults, and an optional map from prefix to URI for namespace declarations.
 */
package app.archive;

import java.util.Locale;
import java.util.Map;

public abstract class XmlWriter 
{
  private String version;
  private Map entities;
  private Locale locale;
  
  public XmlWriter() {
    this.version = "1.0";
    this.entities = null;
    this.locale = null;
  }

  
  public String getVersion()
  {
    return this.version;
  }

  
  public void writeText(String data) {
    write(data, true);
  }
  
  public abstract void write(String data, boolean escapeXml);
  
  public void reset() {
    this.entities = null;
  }

  
  /**
   * Checks the map first and then EntityResolution, which returns the prefix itself when nothing
   * resolves it. Because reset sets the map to null, later lookups rely on EntityResolution alone.
   */
  protected String resolveEntity(String prefix) {
    String uri = null;
    
    if (this.entities != null) {
      uri = (String)this.entities.get(prefix);
    }
    
    if (uri == null) {
      uri = EntityResolution.resolveEntity(prefix);
    }
    
    return uri;
  }
}
