/*
 * Pairs a parameter name with its text value; both are set once at construction.
 */
package app.archive;

/**
 * A named parameter value.
 */
public class ParameterValue {
    private String name;
    private String value;

    public ParameterValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
