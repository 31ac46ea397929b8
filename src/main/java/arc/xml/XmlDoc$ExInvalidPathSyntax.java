package arc.xml;

/**
 * Signals bad path syntax.
 */
public class XmlDoc$ExInvalidPathSyntax extends Exception {

}
