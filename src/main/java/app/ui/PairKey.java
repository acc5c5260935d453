package app.ui;

/**
 * Value key: equal when both name and index match. name must be non-null, since equals and
 * hashCode call it.
 */
public final class PairKey {
    public final String name;
    public final int index;

    public PairKey(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PairKey)) return false;
        PairKey next = (PairKey) other;
        return index == next.index && name.equals(next.name);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + index;
    }
}
