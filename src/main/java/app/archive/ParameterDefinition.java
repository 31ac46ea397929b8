/*
 * Describes one named parameter with a value validator, a description and a required flag.
 */
package app.archive;

public class ParameterDefinition {

	private String name;

	private ValueType validator;

	private String description;

	// if parameter must be present in a valid Parameters structure
	private boolean required;

	public ParameterDefinition(String name, ValueType validator, String description, boolean required) {
		this.name = name;
		this.validator = validator;
		this.description = description;
		this.required = required;
	}

	public String getName() {
		return this.name;
	}

	public ValueType getValidator() {
		return this.validator;
	}

	/**
	 * Returns 1 when required and 0 otherwise; callers test for a value above 0.
	 */
	public int isRequired() {
		return this.required ? 1 : 0;
	}
}
