/*
 * Declares a class with no fields or methods.
 */
package arc.xml;

public class XmlDocMaker {

}
