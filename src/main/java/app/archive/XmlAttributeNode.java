package app.archive;

public class XmlAttributeNode extends XmlNode2 implements ValueFormat {

    @Override
    public String getPath() {
        return getParent().getPath() + "/@" + getName();
    }

    @Override
    public ValueType getValueType() {
        return getDataType();
    }
}
