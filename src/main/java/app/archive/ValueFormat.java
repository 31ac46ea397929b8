package app.archive;

public interface ValueFormat {

    ValueType getValueType();
}
