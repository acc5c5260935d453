/*
 * Immutable grid measurements: spacing plus column and row counts, with EMPTY as an all-zero
 * instance.
 */
package app.ui;

public final class Dimens {

    public static final Dimens EMPTY = new Dimens(0f, 0, 0);

    public final int columns;
    public final int rows;
    public final float spacing;

    public Dimens(float spacing, int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        this.spacing = spacing;
    }
}
