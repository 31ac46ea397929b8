package arc.xml.xpath;

/**
 * Thrown for an invalid XPath.
 */
public class XPath$ExInvalid extends Throwable {

}
