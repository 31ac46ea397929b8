/*
 * Immutable pair returned by a parse: the XML version taken from the declaration, null when the
 * document had none, and the root element.
 */
package app.archive;

public class ParseResult {

    public ParseResult(String aVersion, XmlElement aRoot) {
        this.version = aVersion;
        this.root = aRoot;
    }

    public String getVersion() {
        return this.version;
    }

    public XmlElement getRoot() {
        return this.root;
    }

    private String version;
    private XmlElement root;

}
