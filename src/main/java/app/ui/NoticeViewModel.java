/*
 * Holds a loader and a directory subscription; clearing detaches the subscription before closing
 * it, so a repeated clear closes nothing.
 */
package app.ui;

import app.chat2.MemberDirectory;

public final class NoticeViewModel extends androidx.lifecycle.ViewModel {
  public android.os.Parcelable loader;
  public MemberDirectory subscription;

  @Override
  public void onCleared() {
    MemberDirectory directory = this.subscription;
    this.subscription = null;
    if (directory != null) {
      directory.close();
    }
  }
}
