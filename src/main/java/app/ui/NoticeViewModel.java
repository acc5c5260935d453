package app.ui;

import app.chat2.MemberDirectory;

public final class NoticeViewModel extends androidx.lifecycle.M_2 {
  public u1.C_2 loader;
  public MemberDirectory subscription;

  @Override
  public void a() {
    // The field is cleared before close, so a repeat call does nothing.
    MemberDirectory directory = this.subscription;
    this.subscription = null;
    if (directory != null) {
      directory.close();
    }
  }
}
