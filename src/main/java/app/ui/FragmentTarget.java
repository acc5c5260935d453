/*
 * Holds an int request code together with a fragment, as two final fields.
 */
package app.ui;

import androidx.fragment.app.Fragment;

public final class FragmentTarget {

  public final int requestCode;

  public final Fragment fragment;

  public FragmentTarget(int requestCode, Fragment fragment) {
    this.requestCode = requestCode;
    this.fragment = fragment;
  }
}
