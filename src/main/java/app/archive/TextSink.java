/*
 * Receives chunks of text; XmlEscaper writes its escaped output into one.
 */
package app.archive;

public interface TextSink 
{
  public void write(String text);
}
