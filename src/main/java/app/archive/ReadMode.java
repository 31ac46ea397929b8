package app.archive;

public enum ReadMode {
    READ, SKIP, NOTHING
}
