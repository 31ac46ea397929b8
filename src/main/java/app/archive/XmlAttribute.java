package app.archive;

import arc.xml.XmlDoc;

/**
 * <p><b>XmlAttribute</b> provides a placeholder for attribute information
 * within an XML document.
 * 
 */
public class XmlAttribute extends XmlNode {
	
	/**
	 * Points to the parent element, if any, for this attribute. If the
	 * attribute exists outside of a document--that is, it was allocated but
	 * never added as a child to an element--this field will be
	 * <code>null</code>.
	 */
	private XmlElement parent = null;
	
	/**
	 * Holds the XML attribute name.
	 */
	private String qualifiedName;
	
	/**
	 * Holds this attribute's local, non-namespace prefixed, XML attribute name
	 * (should match {@link #qualifiedName} when no prefix is present).
	 */
	private String localName;
	
	/**
	 * Holds the XML attribute's value object.
	 */
	private Object value;
	
	/**
	 * Set to <code>true</code> indicates that this attribute cannot be
	 * modified.
	 */
	private boolean readOnly;
	
	/**
	 * Creates an attribute instance.
	 * @param name The name to use for this attribute (e.g.
	 * &quot;<code>x</code>&quot;).
	 * @param value The value to store in the attribute.
	 */
	public XmlAttribute(String name, Object value) {
		// parseName runs before readOnly can be set, so construction never throws the read-only
		// error.
		parseName(name);
		this.value = value;
	}
	
	//******************************************************************************************************************
	// Java Overrides
	//******************************************************************************************************************
	
	/**
	 * Two attributes are equal when their names and value strings are equal.
	 * 
	 * @param o the attribute to be compared.
	 * @return <code>true</code> if the attributes are equal, <code>false</code> otherwise.
	 */
	@Override
	public boolean equals(Object o) {
		
		// Null or an object that is not an attribute is not equal.
		if (!(o instanceof XmlAttribute)) return false;
		XmlAttribute compared = (XmlAttribute) o;
		
		// The qualified names are compared, so a different namespace prefix makes two attributes
		// unequal.
		if (!this.getName().equals(compared.getName())) return false;
		if (!StringUtils.equals(this.getValueString(), compared.getValueString())) return false;
		
		return true;
	}
	
	/**
	 * Sets the qualified and local names from the given name; the local name is the part after any
	 * namespace prefix.
	 * 
	 * @param name The attribute name, optionally prefixed with a namespace.
	 * @throws XmlDoc.ExReadOnly Thrown when the attribute is read-only.
	 */
	private void parseName(String name) {
		
		checkWritable();
		
		final int colonIndex = name.indexOf(':');
		
		// Regardless of prefix, the qualified name is the evaluated name
		qualifiedName = name;
		
		// Attribute names have the form "namespace:local-name"
		if (colonIndex == -1) {
			// No prefix specified
			localName = name;
		} else {
			// Namespace is available
			localName = name.substring(colonIndex + 1);
		}
	}
	
	//******************************************************************************************************************
	// XmlAttribute-Public Methods
	//******************************************************************************************************************

	/**
	 * Returns the containing element instance for this attribute.
	 * 
	 * @return Element to which this instance is linked (or <code>null</code> if the
	 *         attribute is not inside a document).
	 */
	public XmlElement getParent() {
		return parent;
	}

	@Override
	public String getName() {
		return qualifiedName;
	}

	public String getLocalName() {
		return localName;
	}
	
	@Override
	public String getPath() {
		if (getParent() == null) {
			// The path uses the local name, so the prefix is dropped.
			return "@" + getLocalName();
		} else {
			return getParent().getPath() + "/@" + getLocalName();
		}
	}

	/**
	 * Returns the XML attribute&#39;s value object as a string.
	 * 
	 * @return The string version of the value object contained by the attribute (or <code>null</code> if no value is set).
	 */
	public String getValueString() {
		// Values have one standard string representation
		return formatValue(null);
	}
	
	/**
	 * Returns the XML attribute's value object as a string, formatted according to the supplied format.
	 * 
	 * @param format The format to apply to the attribute value. If this parameter is <code>null</code>, standard format
	 *               is applied.
	 * @return The string version of the value object contained by the attribute (or <code>null</code> if no value is
	 *         set).
	 */
	public String formatValue(final ValueFormat format) {
		// If no value was set, we can't return a string
		if (value == null) {
			return null;
		}

		if (format == null) {
			// Use the default formatting
			return value.toString();
		}

		try {
			// Any formatting failure falls back to the plain toString.
			return format.getValueType().format(value);
		} catch (Throwable t) {
			// Cannot format value
			return value.toString();
		}
	}

	@Override
	public String toString() {
		// A null value prints as the text null inside the quotes.
		return getName() + "=\"" + getValueString() + "\"";
	}
	//******************************************************************************************************************
	// XmlAttribute-Protected Methods
	//******************************************************************************************************************
	/**
	 * Links the attribute to the given parent. It is allowed to have a parent of <code>null</code>.
	 * 
	 * @param node The new parent element.
	 */
	protected void setParent(XmlElement node) {
		this.parent = node;
	}
	
	//******************************************************************************************************************
	// XmlAttribute-Private Methods
	//******************************************************************************************************************
	/**
	 * Ensures that the attribute is still writable.
	 * 
	 * @throws XmlDoc.ExReadOnly Thrown when the attribute is read-only.
	 */
	private void checkWritable() {
		if (readOnly) {
			// readOnly is never set in this class, so this throw depends on subclasses or
			// reflection.
			throw new XmlDoc.ExReadOnly(this);
		}
	}
	
}
