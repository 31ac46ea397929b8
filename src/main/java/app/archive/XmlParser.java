/*
 * Parses XML text into an XmlElement tree using a namespace-aware SAX parser. XmlSaxHandler builds
 * the tree, while this class records parser warnings and errors in an ErrorLog. The parser,
 * handler and log are created once in the constructor and reused by every parse call, so
 * concurrent parse calls on one instance would share them. parse clears the log and binds the
 * document and entity resolver to the handler. It resets the handler afterwards whether or not
 * parsing succeeded.
 */
package app.archive;

import arc.xml.XmlDoc;

import java.io.Reader;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class XmlParser implements ErrorHandler {

    /**
     * The XmlDoc parser features are applied to the factory. Validation is then forced off on
     * the reader unless those features turn it on explicitly.
     */
    public XmlParser() throws ParserConfigurationException, SAXException {
        super();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        // apply the configured parser features
        Iterator keys = XmlDoc.getParserFeatures().keySet().iterator();
        while (keys.hasNext()) {
            String key = (String)keys.next();
            factory.setFeature(key, ((Boolean)XmlDoc.getParserFeatures().get(key)).booleanValue());
        }
        parser = factory.newSAXParser();
        this.errorReporter = new ErrorLog();
        XMLReader xmlReader = parser.getXMLReader();
        xmlReader.setErrorHandler(this);
        // A missing validation entry counts as off.
        Boolean checkValid = (Boolean)XmlDoc.getParserFeatures().get("http://xml.org/sax/features/validation");
        if (checkValid == null || checkValid.booleanValue() == false) {
            xmlReader.setFeature("http://xml.org/sax/features/validation", false);
        }
        handler = new XmlSaxHandler();
    }

    public ParseResult parse(Reader aReader, XmlDoc aDoc, InputStreamOpener aEntityResolver)
                throws XmlDoc.ExParseError {
        InputSource inputSource = new InputSource(aReader);
        inputSource.setEncoding("UTF-8");
        XmlElement ret = null;
        try {
            handler.setDoc(aDoc);
            handler.setEntityResolver(aEntityResolver);
            // Clearing first keeps messages from an earlier parse out of this parse's error text.
            this.errorReporter.clear();
            try {
                parser.parse(inputSource, handler);
            } catch (Throwable x) {
                // The logged messages, keyed by line and column from the ErrorHandler callbacks,
                // are preferred over the exception's own message, which is used only when the log
                // formats to null.
                String errorMsg = this.errorReporter.format();
                if (errorMsg == null) {
                    errorMsg = x.getMessage();
                }
                throw new XmlDoc.ExParseError(errorMsg, x);
            }
            ret = handler.getRoot();
            return new ParseResult(handler.getVersion(), ret);
        } finally {
            // Resetting in finally stops a failed parse from leaving its document, root or open
            // elements behind for the next call.
            handler.reset();
        }
    }

    public void warning(SAXParseException e) {
        String keyString = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        errorReporter.warning(keyString, e.getLocalizedMessage());
    }

    public void error(SAXParseException e) {
        String keyString = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        errorReporter.error(keyString, e.getLocalizedMessage());
    }

    public void fatalError(SAXParseException e) {
        String keyString = "line " + e.getLineNumber() + ": column " + e.getColumnNumber();
        errorReporter.fatal(keyString, e.getLocalizedMessage());
    }

    private SAXParser parser;
    private ErrorLog errorReporter;
    private XmlSaxHandler handler;
}
