package app.archive;

import arc.xml.XmlDoc;

/**
 * This collects the text of one open element in a pooled StringBuilder, and flushText sets the
 * element's value.
 */
public class ElementBuilder {

    public ElementBuilder(XmlElement aElement) {
        super();
        this.element = aElement;
        this.text = XmlDoc.obtainBuilder();
    }

    public void addChild(XmlElement aChild) {
        this.element.addChild(aChild);
    }

    public void appendText(char[] aBuf, int aStartIndex, int aLength) {
        this.text.append(aBuf, aStartIndex, aLength);
    }

    /**
     * Whitespace-only text is dropped only when aAutoIgnoreWhiteSpace is true and either the
     * element has children or aKeepWhiteSpace is false. The builder is recycled afterwards, so this
     * must be called exactly once.
     */
    public void flushText(boolean aRaw, boolean aAutoIgnoreWhiteSpace, boolean aKeepWhiteSpace) {
        boolean shouldIgnore = true;
        if (text.length() > 0 && (!aKeepWhiteSpace || element.hasChildren()) && aAutoIgnoreWhiteSpace) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isWhitespace(text.charAt(i))) {
                    shouldIgnore = false;
                    break;
                }
            }
            if (shouldIgnore) {
                text.setLength(0);
            }
        }
        // if raw, don't unescape character refs (value stays in whatever format it
        // was in)
        if (text.length() > 0) {
            if (aRaw) {
                this.element.value = this.text.toString();
            } else {
                this.element.value = XmlEscaper.unescapeCharRefs(this.text.toString());
            }
        }
        XmlDoc.recycleBuilder(this.text);
    }

    public XmlElement element;
    public StringBuilder text;
}
