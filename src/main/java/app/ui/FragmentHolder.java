/*
 * Holds one ForwardFragment in a final field set at construction.
 */
package app.ui;

public final class FragmentHolder {
    public final ForwardFragment fragment;

    public FragmentHolder(ForwardFragment fragment) { this.fragment = fragment; }
}
