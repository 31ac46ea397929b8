/*
 * Holds parameter name and value pairs in a map built from a collection of ParameterValue objects.
 */
package app.archive;

import arc.parameter.ExInvalidParameterValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Parameters {

	// null unless constructed from a collection
	private Map values;

	public Parameters() {}

	/**
	 * A later value with the same name replaces an earlier one; a null collection leaves the map
	 * null, so names returns null rather than an empty set.
	 */
	public Parameters(Collection initialValues) {
		if (initialValues != null) {
			this.values = new HashMap();
			Iterator i = initialValues.iterator();
			while (i.hasNext()) {
				ParameterValue v = (ParameterValue) i.next();
				values.put(v.getName(), v.getValue());
			}
		}
	}

	public int size() {
		if (values == null) {
			return 0;
		}
		return values.size();
	}

	public Set names() {
		if (values == null) {
			return null;
		}
		return values.keySet();
	}

	public String getValue(String name) {
		if (values == null) {
			return null;
		}
		return ((String) values.get(name));
	}

	/**
	 * A missing name gives the default; a value is parsed in base 10, and any parse failure
	 * becomes ExInvalidParameterValue carrying the cause's message.
	 */
	public int getInt(String name, int defaultValue) throws ExInvalidParameterValue {
		String value = getValue(name);
		if (value == null) {
			return defaultValue;
		} else {
			try {
				return IntegerType.parseInteger(value, 10);
			} catch (Throwable err) {
				throw new ExInvalidParameterValue(name, value, err.getMessage());
			}
		}
	}
}
