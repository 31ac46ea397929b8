/*
 * Declares an empty package-private class with no declared fields, constructors or methods.
 */
package app.archive;

class Placeholder {
}
