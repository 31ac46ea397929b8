package arc.xml;

/**
 * Thrown for an invalid XPath.
 */
public class XmlDocDefinition$ExInvalidXpath extends Exception {

}
