/*
 * Lists the entry kinds: plain and PAX files, global PAX headers, directories and long names.
 */
package app.archive;

public enum EntryType {
    FILE, FILE_PAX, FILE_GLOBAL_PAX, DIRECTORY, LONG_NAME
}
