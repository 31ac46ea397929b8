package app.archive;

/**
 * One pending prefix-to-URI mapping. A null prefix stands for the default namespace.
 */
class NamespaceEntry {

    // prefix may be null
    public String prefix;
    public String uri;
}
