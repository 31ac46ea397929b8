/*
 * Mutable XML element node with a qualified name and a local name, an ordered attribute list,
 * ordered child elements, one value object and a parent link. The child and attribute lists are
 * created lazily, so the counts report 0 while getChildren and getAttributes may return null.
 * Mutators go through checkWritable, which throws XmlDoc.ExReadOnly once readOnly is set. Values
 * become text through NameKey, a definition element's data type or DataTypeFactory, and equality,
 * paths and serialization all build on that text and on case-insensitive names.
 */
package app.archive;

import arc.dtype.DataTypeFactory;
import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XmlElement extends XmlNode {

    public XmlElement(String aName) {
        super();
        parent = null;
        setName(aName);
        value = null;
        modified = false;
    }

    public boolean isRoot() {
        if (getParent() == null) {
            return true;
        }
        return false;
    }

    public XmlElement getParent() {
        return this.parent;
    }

    public String getLocalName() {
        return this.name;
    }

    public String getSelectorPath() {
        String ret = getName();
        if (attributes != null && attributes.size() > 0) {
            ret = ret + "[";
            for (int i = 0; i < attributes.size(); i++) {
                if (i > 0) ret = ret + " and ";
                XmlAttribute attr = (XmlAttribute)attributes.get(i);
                ret = ret + "@" + attr.getLocalName() + "='" + StringUtils.escape(attr.getValueString()) + "'";
            }
            ret = ret + "]";
        }
        return ret;
    }

    public String getPath() {
        return getPathFrom(null);
    }

    /**
     * Walks up the parent chain joining selector steps with '/', stopping at aForElement or at a
     * direct child of the root, so the root's step appears only when the element is the root
     * itself; e.g. b inside a inside the root yields a/b.
     */
    private String getPathFrom(XmlElement aForElement) {
        String ret = getSelectorPath();
        if (isRoot() || getParent().isRoot()) {
            // don't include the root element
            ret = getSelectorPath();
        } else if (this == aForElement) {
            // start
            ret = getSelectorPath();
        } else {
            ret = getParent().getPathFrom(aForElement) + "/" + getSelectorPath();
        }
        return ret;
    }

    public String getName() {
        return this.qualifiedName;
    }

    public String getValue() {
        return getValueString(null);
    }

    /**
     * NameKey values supply their own text. Otherwise a definition element's data type formats the
     * value, and DataTypeFactory.stringify is used when there is no definition or the formatting
     * throws. A null value yields null.
     */
    public String getValueString(XmlElement2 definitionElement) {
        String ret = null;
        if (this.value != null) {
            if (this.value instanceof NameKey) {
                ret = ((NameKey)this.value).getValue();
            } else if (definitionElement == null) {
                ret = DataTypeFactory.stringify(this.value);
            } else {
                try {
                    ret = definitionElement.getDataType().format(this.value);
                } catch (Throwable x) {
                    // fall back to the default conversion
                    ret = DataTypeFactory.stringify(this.value);
                }
            }
        }
        return ret;
    }

    /**
     * Only a definition element's data type can split the value into strings; without one, with a
     * null value, or when that call throws, the result is null.
     */
    public String[] getValueArray(XmlElement2 definitionElement) {
        String[] ret = null;
        if (this.value != null) {
            if (definitionElement == null) {
                // leave ret null
            } else {
                try {
                    ret = definitionElement.getDataType().getValues(this.value);
                } catch (Throwable t) {
                    // leave ret null
                }
            }
        }
        return ret;
    }

    public String toString() {
        return toXmlString(true);
    }

    public String toXmlString(boolean aPretty) {
        return toXmlString(null, aPretty);
    }

    public String toXmlString(XmlElement2 definitionElement, boolean aPretty) {
        return toXmlString(definitionElement, aPretty, null);
    }

    /**
     * Borrows a serializer from WriterPool and always returns it in finally; any failure is
     * printed to standard output and becomes a null result instead of an exception.
     */
    public String toXmlString(XmlElement2 definitionElement, boolean aPretty, ReplacementResolver replacer) {
        String ret = null;
        StringXmlSerializer writer = WriterPool.acquire();
        try {
            writer.writeNode(this, definitionElement, aPretty, replacer);
            ret = writer.toXmlString();
        } catch (Throwable x) {
            System.out.println("XML convert to string error: " + x.getMessage());
            x.printStackTrace();
            ret = null;
        } finally {
            WriterPool.release(writer);
        }
        return ret;
    }

    public boolean hasChildren() {
        if (getChildCount() == 0) {
            return false;
        }
        return true;
    }

    /**
     * children stays null until the first addChild, so this treats null as empty.
     */
    public int getChildCount() {
        if (children == null) {
            return 0;
        }
        return children.size();
    }

    public List getChildren() {
        return children;
    }

    /**
     * Names containing a colon are matched against each attribute's qualified name, others against
     * its local name, both ignoring case, and the first match in list order wins; e.g. id finds
     * xml:id, but x:id does not.
     */
    public XmlAttribute getAttribute(String aName) {
        XmlAttribute ret = null;
        if (this.attributes == null) {
            return null;
        }
        boolean qnameLookup = (aName.indexOf(':') == -1) ? false : true;
        Iterator iter = this.attributes.iterator();
        while (iter.hasNext()) {
            XmlAttribute a = (XmlAttribute)iter.next();
            if (qnameLookup) {
                if (a.getName().equalsIgnoreCase(aName)) {
                    ret = a;
                    break;
                }
            } else {
                if (a.getLocalName().equalsIgnoreCase(aName)) {
                    ret = a;
                    break;
                }
            }
        }
        return ret;
    }

    public int getAttributeCount() {
        if (attributes == null) {
            return 0;
        }
        return attributes.size();
    }

    public List getAttributes() {
        return this.attributes;
    }

    /**
     * Null children are ignored. The child's parent link is pointed at this element, but the child
     * is not removed from an earlier parent's list.
     */
    public void addChild(XmlElement aChild) {
        checkWritable();
        if (aChild == null) return;
        if (children == null) {
            // small initial capacity to save memory
            children = new ArrayList(4);
        }
        children.add(aChild);
        aChild.setParent(this);
    }

    /**
     * A qualified name already present, compared ignoring case, throws IllegalArgumentException
     * and leaves the list unchanged; e.g. adding ID after id fails.
     */
    public void addAttribute(XmlAttribute aAttribute) {
        checkWritable();
        if (attributes == null) {
            // small initial capacity to save memory
            attributes = new ArrayList(2);
        } else {
            // getAttribute matches an unprefixed name by local name, so each qualified name is
            // compared here.
            Iterator iter = attributes.iterator();
            while (iter.hasNext()) {
                if (((XmlAttribute)iter.next()).getName().equalsIgnoreCase(aAttribute.getName())) {
                    throw new IllegalArgumentException("Attribute " + aAttribute.getLocalName()
                            + " has already been added to the element " + getLocalName());
                }
            }
        }
        attributes.add(aAttribute);
        aAttribute.setParent(this);
    }

    /**
     * Checks value equality against the passed object
     * @see sameAs
     */
    public boolean equals(Object aOtherObject) {
        // Null or an object that is not an XmlElement is not equal.
        return (aOtherObject instanceof XmlElement) && sameAs((XmlElement)aOtherObject);
    }

    /**
     * Compares this element to another to see if they are the same, meaning
     * name, attributes, content and child nodes are the same.  Attributes of
     * child elements must appear in the same order.
     * @param aOtherElement XmlElement to compare to
     * @return true if the two nodes are the same, false otherwise.
     */
    public boolean sameAs(XmlElement aOtherElement) {
        // Shallow match: child counts must agree at every level, including elements with no
        // children.
        return matches(aOtherElement, false);
    }

    /**
     * Compares the signature, then the value text, then the children in order. With aDeep true, an
     * element with no children matches whatever children the other has, so only children present
     * here must be matched.
     */
    public boolean matches(XmlElement aOtherElement, boolean aDeep) {
        if (!hasSameSignature(aOtherElement)) { return false; }
        if (!StringUtils.equals(getValue(), aOtherElement.getValue())) { return false; }
        if (!childrenMatch(aOtherElement, aDeep, true)) { return false; }
        return true;
    }

    /**
     * Names are compared ignoring case, then the attribute counts. Each of the other element's
     * attributes except merge-control must then exist here by local name with an equal value
     * string; merge-control still counts toward the totals.
     */
    public boolean hasSameSignature(XmlElement aOtherElement) {
        // check name
        if (!getName().equalsIgnoreCase(aOtherElement.getName())) { return false; }
        // check attributes (number)
        if (this.getAttributeCount() != aOtherElement.getAttributeCount()) { return false; }
        List attributes = aOtherElement.getAttributes();
        if (attributes != null) {
            Iterator iter = attributes.iterator();
            while (iter.hasNext()) {
                XmlAttribute attr = (XmlAttribute)iter.next();
                if (!attr.getLocalName().equalsIgnoreCase("merge-control")) {
                    XmlAttribute thisAttr = this.getAttribute(attr.getLocalName());
                    if (thisAttr == null) { return false; }
                    if (!StringUtils.equals(attr.getValueString(), thisAttr.getValueString())) { return false; }
                }
            }
        }
        // we are the same
        return true;
    }

    /**
     * Children are compared pairwise by position: first the name ignoring case, then the attribute
     * lists by size and element by element with XmlAttribute.equals in order, then the value text,
     * then their own children recursively.
     */
    private boolean childrenMatch(XmlElement aOtherElement, boolean aDeep, boolean aCheckAttrs) {
        // first check number of children
        int thisChildren = this.getChildCount();
        int otherChildren = aOtherElement.getChildCount();
        if (thisChildren == 0) {
            // In deep mode an element with no children accepts any children on the other side.
            if (aDeep) return true;
            if (otherChildren == 0) {
                return true;
            } else {
                return false;
            }
        }
        // thisChildren > 0
        if (otherChildren == 0) { return false; }
        if (thisChildren != otherChildren) {
            return false;
        }
        List thisChildList = this.getChildren();
        List thatChildList = aOtherElement.getChildren();
        if (thisChildList != null && thatChildList != null) {
            for (int i = 0; i < thisChildList.size(); i++) {
                XmlElement thisChild = (XmlElement)thisChildList.get(i);
                XmlElement thatChild = (XmlElement)thatChildList.get(i);
                // check name
                if (!thisChild.isNamed(thatChild.getName())) { return false; }
                if (aCheckAttrs) {
                    // check attributes
                    List thisChildAttrs = thisChild.getAttributes();
                    List thatChildAttrs = thatChild.getAttributes();
                    if (thisChild.getAttributes() == null) {
                        if (thatChild.getAttributes() != null) {
                            return false;
                        }
                    } else {
                        if (thatChild.getAttributes() == null) {
                            return false;
                        } else {
                            // both not null
                            if (thisChildAttrs.size() != thatChildAttrs.size()) {
                                return false;
                            } else {
                                for (int a = 0; a < thisChildAttrs.size(); a++) {
                                    if (!((XmlAttribute)thisChildAttrs.get(a)).equals(thatChildAttrs.get(a))) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
                // check value
                if (!StringUtils.equals(thisChild.getValue(), thatChild.getValue())) { return false; }
                // check sub-nodes
                if (!thisChild.childrenMatch(thatChild, aDeep, true)) { return false; }
            }
        }
        return true;
    }

    /**
     * Sets the name for the XML element
     */
    public void setName(String aName) {
        checkWritable();
        if (aName == null) {
            this.name = null;
            this.qualifiedName = null;
        } else {
            // namespace
            int colonIndex = aName.indexOf(':');
            if (colonIndex == -1) {
                // no namespace
                this.name = aName;
                this.qualifiedName = aName;
            } else {
                this.name = aName.substring(colonIndex + 1);
                this.qualifiedName = aName;
            }
        }
    }

    private void setParent(XmlElement aParent) {
        checkWritable();
        this.parent = aParent;
    }

    /**
     * Guards every mutator in this class, including setName when the constructor calls it.
     */
    private void checkWritable() {
        if (this.readOnly) {
            throw new XmlDoc.ExReadOnly(this);
        }
    }

    private XmlElement parent;
    /** local element name (without namespace prefix) */
    private String name;
    private String qualifiedName;
    private ArrayList children = null;
    private ArrayList attributes = null;
    /**
     * Raw value object; code elsewhere in the package sets it directly, as ElementBuilder does
     * when an element's text is flushed.
     */
    Object value;
    private boolean modified;
    private boolean readOnly;

}
