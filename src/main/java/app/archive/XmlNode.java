/*
 * Base for named nodes: isNamed compares a name with getName ignoring case, and subclasses supply
 * the name and the path.
 */
package app.archive;

public abstract class XmlNode {

    public boolean isNamed(String aName) {
        return getName().equalsIgnoreCase(aName);
    }

    public abstract String getPath();

    public abstract String getName();

}
