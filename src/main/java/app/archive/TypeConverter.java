package app.archive;

import arc.dtype.HierarchicalId;
import arc.utils.DateTime;

import java.util.Collection;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * <p><b>TypeConverter</b> provides conversion services to data objects such
 * as converting a <b>String</b> to a numeric value (e.g. <b>Byte</b>,
 * <b>Short</b>, <b>Integer</b> etc.).
 *
 */
public class TypeConverter {

	/**
	 * Converts a value to the type of the given sample object. If the 
	 * <code>value</code> is already of the required type, the same 
	 * <code>value</code> instance is returned.
	 * 
	 * @param value Input value to convert.
	 * @param type An object of the target type.
	 *             
	 * @return The new <code>value</code> object with the correct 
	 *         <code>type</code>.
	 *          
	 * @exception ClassCastException Thrown if the object can not be 
	 *                               coerced to the specified type.
	 */
	public static Object cast(Object value, Object type) {
		// value must not be null; when conversion fails, value.getClass() is used in the message.
		Object typedValue = convert(value, type);
		
		if (typedValue == null) {
			throw new ClassCastException(
					"Cannot cast " + value.getClass() + " to " + type.getClass());
		}
		
		return typedValue;
	}
	
    /**
     * Converts a value to the type of the given sample object. If the 
     * <code>value</code> is already of the required type, the same value 
     * instance is returned.
     * 
     * @param value Input value to convert.
     * @param type An object of the target type.
     *             
     * @return The new <code>value</code> object with the correct <code>
     *         type</code>, or <code>null</code> if it cannot be converted.
     */
	public static Object convert(Object value, Object type) {

        // check for no conversion required
        if (value.getClass().isInstance(type)) {
        	return value;
        }
		
		if (((type instanceof String) || (type instanceof Pattern))) {
			return value.toString();
		} else if (type instanceof Collection && value instanceof String) {
			// Only a String value can be split into a collection; other values fall through to
			// null.
			return WordSplitter.collectAllWords(value.toString());
		} else if (type instanceof Number) {
			if (value instanceof Number) {
				Number sourceNumber = (Number)value;
				Number destNumber = (Number)type;
				// Narrowing conversions wrap; for example, 300 converted to a Byte gives 44.
				Number result = convertNumber(sourceNumber, destNumber);
				
				// If we couldn't convert to a number based on th type, we
				// should instead return the result as it is.
				if (result == null) {
					// An unsupported Number subclass as target returns the source unchanged
					// instead of null.
					return sourceNumber;
				} else {
					return result;
				}
				
			} else if (value instanceof String) {
				String valueString = (String)value;
				try {
					if (type instanceof Byte) {
						return new Byte(Byte.parseByte(valueString));
					} else if (type instanceof Short) {
						return new Short(Short.parseShort(valueString));
					} else if (type instanceof Integer) {
						return new Integer(Integer.parseInt(valueString));
					} else if (type instanceof Long) {
						return new Long(Long.parseLong(valueString));
					} else if (type instanceof Float) {
						return new Float(Float.parseFloat(valueString));
					} else if (type instanceof Double) {
						return new Double(Double.parseDouble(valueString));
					}
				} catch (Throwable t) {
					// Number conversion failed, mustn't have been a number
					return null;
				}
			}
			
			// See if the value is a date we can else convert
			if (type instanceof Long && value instanceof java.util.Date) {
				java.util.Date valueDate = (java.util.Date)value;
				return new Long(valueDate.getTime());
			}
			
		} else if (type instanceof Range) {
			// Convert the value to the type of each boundary present in the range
			Object min = null;
			Object max = null;

			Range range = (Range)type;
			if (range.getLower() != null) {
				// Check the lower boundary
				min = convert(value, range.getLower());

				// If the types didn't match, we can't define a range
				if (min == null) {
					// A boundary that cannot be converted returns the original value rather than
					// null, so callers do not get a Range back.
					return value;
				} 
				
				// If the value wasn't comparable, we can't proceed
				if(!(min instanceof Comparable)) {
					return value;
				}
			}
			
			if (range.getUpper() != null) { 
				// Check the upper boundary
				max = convert(value, range.getUpper());

				// If the types didn't match, we can't define a range
				if (max == null) {
					return value;
				} 

				// If the value wasn't comparable, we can't proceed
				if(!(max instanceof Comparable)) {
					return value;
				}
			}
			
			// Create a new range from the converted boundaries
			return new Range(null, (Comparable)min, true, (Comparable)max, true);
		} else if (type instanceof Date) {
			if (value instanceof DateTime) {
				DateTime date = (DateTime)value;
				return date.toDate();
			} else {
				// Now we can really try to parse as a date
				try {
					return DateFormatter.parse(value.toString());
				} catch (Throwable t) {
					return null;
				}
			}
		} else if (type instanceof DateTime) {
			if (value instanceof java.util.Date) {
				java.util.Date date = (java.util.Date)value;
				// Dates always gain both a date part and a time part.
				return new DateTime(date, /*hasDate*/true, /*hasTime*/true);
			}
		}
		
		else if (type instanceof HierarchicalId) {

			if (value instanceof Number) {

				Number val = (Number) value;
				return new HierarchicalId(new long[]{val.longValue()});

			} else if (value instanceof String) {

				String val = (String) value;
				try {
					return HierarchicalId.parse(val);

				} catch (Throwable t) {
					return null;
				}

			}

		} else if (type instanceof Boolean) {
			try {
				String strVal = value.toString();
				// Parsing rules come from BooleanType; a parse failure gives null.
				return new Boolean(BooleanType.parseBoolean(strVal));
			} catch(Throwable t) {
				return null;
			}
		}
		
		// The value cannot be converted to the same type
		return null;
	}
	
	/** 
	 * Converts a Number to the type of another Number.
	 * 
	 * @param source Input number to convert.
	 * @param type An object of the target number type.
	 *             
	 * @return The new <code>Number</code> of <code>type</code> type with the
	 *         value of <code>source</code>, or <code>null</code> if the type
	 *         is not supported.
	 */
	private static Number convertNumber(Number source, Number type) {
		
		if (type instanceof Byte) {
			// Values are narrowed with the standard Number methods, which truncate without any
			// range check.
			return new Byte(source.byteValue());
		} else if (type instanceof Short) {
			return new Short(source.shortValue());
		} else if (type instanceof Integer) {
			return new Integer(source.intValue());
		} else if (type instanceof Long) {
			return new Long(source.longValue());
		} else if (type instanceof Float) {
			return new Float(source.floatValue());
		} else if (type instanceof Double) {
			return new Double(source.doubleValue());
		} else {
			return null;
		}
	}
}
