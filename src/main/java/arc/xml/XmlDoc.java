/*
 * Wraps a single XML document: parse borrows a parser from a class-wide pool, keeps the root
 * element and version from its result, and hands the parser back even when parsing fails. A second
 * pool lends StringBuilders through obtainBuilder and recycleBuilder, emptying each one on return.
 * Both pools are static Stacks guarded by the class lock, so all instances and threads share them.
 */
package arc.xml;

import app.archive.EmptyInputStreamOpener;
import app.archive.InputStreamOpener;
import app.archive.ParseResult;
import app.archive.XmlElement;
import app.archive.XmlNode;
import app.archive.XmlParser;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlDoc {

  /**
   * Shared by every instance and handed out unsynchronized by getParserFeatures.
   */
  private static final Map parserFeatures = new HashMap();

  /**
   * XML version taken from the last successful parse; a parse that throws leaves the previous
   * value in place.
   */
  private String version = null;

  /**
   * parsed document root
   */
  private XmlElement root = null;
  private boolean parsed = false;
  private boolean modified = false;

  /**
   * configuration for document parser
   */
  private InputStreamOpener entityResolver = EmptyInputStreamOpener.INSTANCE;

  /**
   * Idle parsers; acquireParser pops one or builds a new one when the stack is empty, so it holds
   * at most as many parsers as were ever in use at once.
   */
  private static Stack parserPool = new Stack();
  /**
   * recycleBuilder is public, so this stack can also receive builders that were never obtained
   * from it.
   */
  private static Stack builderPool = new Stack();

  private static boolean debug = false;

  public XmlDoc() {
    root = null;
    parsed = false;
  }

  /**
   * @return boolean
   */
  public boolean isParsed() {
    return (parsed);
  }
  /**
   * @return boolean
   */
  public boolean isModified() {
    return modified;
  }
  /**
   * @param reader
   * @return app.archive.XmlElement
   */
  public XmlElement parse(Reader reader) throws ExParseError, ParserConfigurationException, SAXException {
    // Cleared first so that a parse that throws leaves getRoot returning null rather than the
    // previous document's root.
    root = null;
    XmlParser parser = XmlDoc.acquireParser();
    try {
      ParseResult result = parser.parse(reader, this, entityResolver);
      root = result.getRoot();
      version = result.getVersion();
    } finally {
      // Runs on success and failure alike, so a parser that threw goes back to the pool and is
      // reused by the next parse.
      XmlDoc.releaseParser(parser);
    }
    return root;
  }
  /**
   * @return app.archive.XmlElement
   */
  public XmlElement getRoot() {
    return (root);
  }
  /**
   * @return java.lang.String
   */
  public String toString() {
    if (root == null)
      return "";
    else
      return root.toString();
  }




  /**
   * @return app.archive.XmlParser
   */
  private static synchronized XmlParser acquireParser() throws ParserConfigurationException, SAXException {
    XmlParser parser = null;
    if (parserPool.isEmpty())
      parser = new XmlParser();
    else
      parser = (XmlParser)parserPool.pop();
    return (parser);
  }

  /**
   * @param parser
   */
  private static synchronized void releaseParser(XmlParser parser) {
    parserPool.push(parser);
  }

  /**
   * @return java.lang.StringBuilder
   */
  private static synchronized StringBuilder acquireBuilder() {
    return (builderPool.isEmpty() ? new StringBuilder() : (StringBuilder)builderPool.pop());
  }

  /**
   * @param builder
   */
  private static synchronized void returnBuilder(StringBuilder builder) {
    // Emptied before pooling so the next obtainBuilder caller gets a zero-length builder; its
    // capacity is kept.
    builder.setLength(0);
    builderPool.push(builder);
  }

  /**
   * @return boolean
   */
  public static boolean isDebug() {
    return (debug);
  }


  /**
   * @return java.lang.StringBuilder
   */
  public static StringBuilder obtainBuilder() {
    return acquireBuilder();
  }

  /**
   * @param builder
   */
  public static void recycleBuilder(StringBuilder builder) {
    returnBuilder(builder);
  }

  /**
   * @return java.util.Map
   */
  public static Map getParserFeatures() {
    // Returns the shared map itself, so a change made through it is seen by every caller.
    return parserFeatures;
  }

  public static class ExInvalidPathSyntax extends Exception {

  }

  public static class ExReadOnly extends AssertionError {

    public ExReadOnly(XmlNode node) {
      super("Attempt to modify read-only XML node: " + node.getPath());
    }

  }

  /**
   * Signals a document that cannot be parsed.
   */
  public static class ExParseError extends Exception {

    public ExParseError(String message, Throwable cause) {
      super(message, cause);
    }

  }
}
