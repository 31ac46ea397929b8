package app.archive;

public class Range {

    private final ValueType type;
    private final Comparable lower;
    private final Comparable upper;

    public Range(ValueType type, Comparable lower, boolean lowerInclusive, Comparable upper, boolean upperInclusive) {
        this.type = type;
        this.lower = lower;
        this.upper = upper;
    }

    public Comparable getLower() {
        return lower;
    }

    public Comparable getUpper() {
        return upper;
    }
}
