package arc.xml.xpath.parser;

final class XPathCompiler$LookaheadSuccess extends Error {

  /**
   * Private constructor: no instances can be created outside this class.
   */
  private XPathCompiler$LookaheadSuccess() {
  }

}
