/*
 * Validates a Parameters object against a list of ParameterDefinition entries. apply treats a null
 * definition set as one that accepts no parameters. validate first checks that each required
 * definition has a value, then that each given name has a definition whose validator accepts its
 * value, throwing on the first failure.
 */
package app.archive;

import arc.parameter.ExInvalidParameterValue;
import arc.parameter.ExParameterNotFound;
import arc.parameter.ExUnexpectedParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The definition list is created on the first add.
 */
public class ParameterSet {

	// seznam definic parametru
	private List specs = null;

	// a null definition accepts only empty parameters
	static public void apply(ParameterSet def, Parameters parameters) throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter {
		if (def == null) {
			if (parameters == null || parameters.size() <= 0) {
				return;
			} else {
				// Only the first name from the set's iterator is reported.
				throw new ExUnexpectedParameter(((String) parameters.names().iterator().next()));
			}
		}
		def.validate(parameters);
	}

	public void validate(Parameters parameters) throws ExInvalidParameterValue, ExParameterNotFound, ExUnexpectedParameter {
		Set names = parameters == null ? null : parameters.names();
		// if parameters is empty
		if (names == null || names.isEmpty()) {
			if (ListUtil.isEmpty(specs)) {
				return;
			}
			Iterator specIter = specs.iterator();
			while (specIter.hasNext()) {
				ParameterDefinition def = (ParameterDefinition) specIter.next();
				if (def.isRequired() > 0) {
					throw new ExParameterNotFound((def.getName()));
				}
			}
			return;
		} else {
			// parameters are given but no definitions exist
			if (ListUtil.isEmpty(specs)) {
				throw new ExUnexpectedParameter(((String) names.iterator().next()));
			}
			Iterator specIter = specs.iterator();
			while (specIter.hasNext()) {
				ParameterDefinition def = (ParameterDefinition) specIter.next();
				if ((def.isRequired() > 0)) {
					// A required name mapped to a null value counts as missing.
					if (parameters.getValue(def.getName()) == null) {
						throw new ExParameterNotFound((def.getName()));
					}
				}
			}
			// Each given name is matched by a linear scan of the definitions; for example, an
			// unknown name "x" throws ExUnexpectedParameter("x").
			Iterator nameIter = names.iterator();
			while (nameIter.hasNext()) {
				String name = (String) nameIter.next();
				String value = parameters.getValue(name);
				specIter = specs.iterator();
				boolean found = false;
				while (specIter.hasNext()) {
					ParameterDefinition def = (ParameterDefinition) specIter.next();
					if (def.getName().equals(name)) {
						// Only the first definition with a matching name checks the value; later
						// ones with the same name are never reached.
						if (!def.getValidator().matches(value)) {
							throw new ExInvalidParameterValue((def.getName()), value, def.getValidator().describe());
						}
						found = true;
						break;
					}
				}
				if (!found) {
					throw new ExUnexpectedParameter(name);
				}
			}
			return;
		}
	}

	public void add(ParameterDefinition def) {
		if (specs == null) {
			specs = new ArrayList();
		}
		specs.add(def);
	}
}
