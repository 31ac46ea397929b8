/*
 * SAX callback handler that builds an XmlElement tree during a parse. A stack of ElementBuilder
 * objects tracks the open elements: startElement pushes a new element and links it to its parent
 * or makes it the root. characters appends text to the top builder, and endElement pops it and
 * stores its collected text as the element's value. Namespace declarations reported before an
 * element are added to that element as xmlns attributes. setDoc must come before parsing because
 * endElement reads the document's flags, and reset clears per-parse state afterwards.
 */
package app.archive;

import arc.xml.XmlDoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlSaxHandler extends DefaultHandler {

    public XmlSaxHandler() {
        super();
        this.doc = null;
        this.atElementStart = true;
    }

    public void setDoc(XmlDoc aDoc) {
        this.doc = aDoc;
        this.atElementStart = true;
    }

    public void setEntityResolver(InputStreamOpener aEntityResolver) {
        this.entityResolver = aEntityResolver;
    }

    public void startDocument() {
        atElementStart = true;
        // Only the first characters callback after startDocument looks for a version declaration.
        expectingDecl = true;
        xmlVersion = null;
    }

    private static final char[] XML_DECL_CHARS = new char[] {
                '<', '?', 'x', 'm', 'l', ' ', 'v', 'e', 'r', 's', 'i', 'o', 'n', '=', '"'
    };
    private static final int XML_DECL_CHARS_LEN = XML_DECL_CHARS.length;
    
    /**
     * When a declaration is expected, buf is tested from index 0, not from startIndex, for the
     * prefix <?xml version=" and the version is read up to the next quote; e.g. a buf starting
     * <?xml version="1.0" gives 1.0.
     */
    public void characters(char[] buf, int startIndex, int length) throws SAXException {
        if (this.expectingDecl) {
            if (StringUtils.startsWith(buf, XML_DECL_CHARS)) {
                int endIndex = XML_DECL_CHARS_LEN; 
                for (int i = XML_DECL_CHARS_LEN; i < buf.length && buf[i] != '"'; i++) {
                    endIndex++;
                }
                String ver = new String(buf, XML_DECL_CHARS_LEN, endIndex - XML_DECL_CHARS_LEN);
                // Versions are compared as strings, so 1.1 and anything sorting after it are
                // refused unless XmlDoc debug mode is on; when allowed, xml11 keeps attribute and
                // text values without character-reference unescaping.
                if (ver.compareTo("1.1") >= 0) {
                    if (!XmlDoc.isDebug()) {
                        throw new SAXException("Cannot process XML version 1.1 - it " +
                                 "needs to be enabled in order to process version 1.1 or later.");
                    }
                    this.xml11 = true; 
                }
                this.xmlVersion = ver;
            }
            this.expectingDecl = false;
        }
        // Only the first chunk after an element starts or ends loses a single leading newline, so
        // text on the line after a tag does not begin with a line break.
        if (this.atElementStart) {
            // skip the first newline 
            if (buf[startIndex] == '\n') {
                startIndex++;
                length--;
            }
            this.atElementStart = false;
        }
        if (length > 0) {
            currentElement().appendText(buf, startIndex, length);
        }
    }

    public void ignorableWhitespace(char[] aBuf, int aStartIndex, int aLength) {
    }

    public void processingInstruction(String target, String data) {
    }

    /**
     * An empty prefix is the default namespace and is stored as null, so startElement writes it as
     * a plain xmlns attribute.
     */
    public void startPrefixMapping(String prefix, String uri) {
        if (pendingNamespaces == null) {
            pendingNamespaces = new Vector();
        }
        NamespaceEntry ns = new NamespaceEntry();
        ns.prefix = (prefix.length() > 0) ? prefix : null;
        ns.uri = uri;
        pendingNamespaces.add(ns);
    }

    public void endDocument() {
    }

    public void skippedEntity(String name) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void endPrefixMapping(String prefix) {
    }

    public void startElement(String uri, String localName, String name, Attributes attrs) {
        atElementStart = false;
        // The parent is read before the new builder is pushed; an empty stack means this element
        // becomes the root.
        ElementBuilder parentBuilder = currentElement();

        XmlElement element = new XmlElement(name);

        if (pendingNamespaces != null) {
            for (int i = 0; i < pendingNamespaces.size(); i++) {
                NamespaceEntry ns = (NamespaceEntry)pendingNamespaces.get(i);
                String qname = (ns.prefix == null) ? "xmlns" : "xmlns:" + ns.prefix;
                XmlAttribute aPrefix = new XmlAttribute(qname, ns.uri);
                element.addAttribute(aPrefix);
            }
            // The declarations belong only to this element, so the list is emptied before any
            // child starts.
            pendingNamespaces.clear();
        }

        for (int i = 0; i < attrs.getLength(); i++) {

            String aName = attrs.getQName(i);
            // Attribute values are unescaped for character references unless the document is XML
            // 1.1 or later, where they are kept as given.
            String aValue = xml11 ? attrs.getValue(i) : XmlEscaper.unescapeCharRefs(attrs.getValue(i)); 
            XmlAttribute attr = new XmlAttribute(aName, aValue);
            element.addAttribute(attr);
        }
        elementStack.push(new ElementBuilder(element));
        if (parentBuilder == null) {
            this.root = element;
        } else {
            parentBuilder.addChild(element);
        }
    }

    public void endElement(String uri, String localName, String name) {
        ElementBuilder builder = (ElementBuilder)elementStack.pop();
        // Text is flushed only at element end, when the children are known, since dropping
        // whitespace-only text depends on whether the element has children. The document's parsed
        // flag enables that dropping, its modified flag keeps whitespace in leaf elements, and
        // xml11 keeps the text raw.
        builder.flushText(this.xml11, this.doc.isParsed(), this.doc.isModified());
        this.atElementStart = true;
    }

    public InputSource resolveEntity(String publicId, String systemId)
                throws IOException {
        // Without a resolver, or when it returns no stream, an external entity resolves to empty
        // input so the parse goes on without it; any failure from the resolver is wrapped in an
        // IOException.
        if (this.entityResolver == null) {
            return emptyEntity(publicId, systemId);
        }
        try {
            InputStream entityStream = this.entityResolver.open(publicId, systemId);
            if (entityStream == null) {
                return emptyEntity(publicId, systemId);
            }
            return new InputSource(entityStream);
        } catch (Throwable t) {
            // convert
            throw new  IOException(t);
        }
    }

    private static InputSource emptyEntity(String aPublicId, String aSystemId) {
        InputSource ret = new InputSource(new StringReader(""));
        ret.setPublicId(aPublicId);
        ret.setSystemId(aSystemId);
        return ret;
    }

    public XmlElement getRoot() {
        return this.root;
    }

    public String getVersion() {
        return this.xmlVersion;
    }

    /**
     * This clears per-parse state. The pending namespaces are not cleared here.
     */
    public void reset() {
        // xmlVersion and expectingDecl are reset by startDocument instead, so getVersion still
        // answers after a parse until the next parse begins.
        this.xml11 = false;
        this.doc = null;
        this.root = null;
        this.elementStack.clear();
    }

    /**
     * Returns null when no element is open, which startElement uses to detect the root.
     */
    private ElementBuilder currentElement() {
        if (elementStack.size() == 0) {
            return null;
        } else {
            return (ElementBuilder)elementStack.peek();
        }
    }

    private XmlElement root = null;
    private Stack elementStack = new Stack();
    /**
     * Created on first use, filled by startPrefixMapping and emptied when the next element takes
     * its declarations.
     */
    private List pendingNamespaces = null;
    private boolean atElementStart = false;
    private boolean expectingDecl = false;
    private InputStreamOpener entityResolver = null;
    private String xmlVersion;
    private boolean xml11 = false;

    private XmlDoc doc = null;
}
