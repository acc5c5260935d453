/*
 * A mutable pair of a flag and a count, with no behaviour.
 */
package app.ui;

public final class PendingState {
  public boolean enabled;
  public int count;
}
