/*
 * Declares a public class with no fields or methods.
 */
package app.archive;

public class ConversionRegistry {
}
