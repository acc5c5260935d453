/*
 * An EditText that wraps its input connection in MentionInputConnection, and lets
 * MentionSpan.removeMentionAtCursor handle a plain hardware delete key before normal editing.
 */
package com.melnobex.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.widget.AppCompatEditText;

import app.ui.MentionSpan;
import app.ui.MentionInputConnection;

/** Backspace first lets MentionSpan remove the mention at the cursor. */
public final class MentionEditText extends AppCompatEditText {

  public MentionEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final @Nullable InputConnection onCreateInputConnection(@NonNull EditorInfo outAttrs) {
    InputConnection ic = super.onCreateInputConnection(outAttrs);
    // When the superclass gives no connection there is nothing to wrap, so null is passed on.
    if (ic == null) {
      return null;
    }
    return new MentionInputConnection(this, ic, 1);
  }

  @Override
  public final boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
    // Only a delete with no modifiers is intercepted; if no mention was removed, the key falls
    // through to normal deletion.
    if (keyCode == KeyEvent.KEYCODE_DEL && event.hasNoModifiers()) {
      if (MentionSpan.removeMentionAtCursor(this)) {
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
