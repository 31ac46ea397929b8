package app.archive;

public class Range {

    private final ValueType type;
    private final Comparable lower;
    private final boolean lowerInclusive;
    private final Comparable upper;
    private final boolean upperInclusive;

    public Range(ValueType type, Comparable lower, boolean lowerInclusive, Comparable upper, boolean upperInclusive) {
        this.type = type;
        this.lower = lower;
        this.lowerInclusive = lowerInclusive;
        this.upper = upper;
        this.upperInclusive = upperInclusive;
    }

    public Comparable getLower() {
        return lower;
    }

    public Comparable getUpper() {
        return upper;
    }

    public boolean isLowerInclusive() {
        return lowerInclusive;
    }

    public boolean isUpperInclusive() {
        return upperInclusive;
    }

    public boolean contains(Comparable value) {
        if (lower != null) {
            int c = lower.compareTo(value);
            if (c > 0 || (c == 0 && !lowerInclusive)) return false;
        }
        if (upper != null) {
            int c = upper.compareTo(value);
            if (c < 0 || (c == 0 && !upperInclusive)) return false;
        }
        return true;
    }
}
