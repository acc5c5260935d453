/*
 * Colors a mention inside editable text and keeps the mentioned user's id and name with it, and
 * removes whole mentions from an EditText in one call. removeMentionAtCursor finds every
 * MentionSpan whose covered text is still exactly "@" followed by its username. It picks those the
 * selection or caret touches and widens the cut to include each of them plus one following space.
 * It then deletes the cut and puts the caret at its start.
 */
package app.ui;

import android.text.Editable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.widget.EditText;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * UpdateAppearance marks the span as one that changes only how its characters are drawn.
 */
public final class MentionSpan extends CharacterStyle
        implements UpdateAppearance {

    public final @NonNull String userId;
    public final @NonNull String username;
    public final int color;
    public final boolean removable;

    public MentionSpan(
            @NonNull String userId,
            @NonNull String username,
            @ColorInt int color,
            boolean removable) {
        this.removable = removable;
        this.userId = userId;
        this.username = username;
        this.color = color;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setColor(color);
    }

    public static boolean removeMentionAtCursor(@NonNull EditText editText) {
        Editable editable = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // A negative selection index means there is no selection, so it is treated as a caret at
        // the end of the text.
        if (start < 0 || end < 0) {
            start = editable.length();
            end = editable.length();
        }
        int selectionStart = Math.min(start, end);
        int selectionEnd = Math.max(start, end);
        int[] range = null;
        if (selectionStart >= 0
                && selectionEnd >= selectionStart
                && selectionEnd <= editable.length()) {
            int startIndex = selectionStart;
            int endIndex = selectionEnd;
            boolean found = false;
            MentionSpan[] spans = editable.getSpans(
                    0,
                    editable.length(),
                    MentionSpan.class);
            for (MentionSpan span : spans) {
                int spanStart = editable.getSpanStart(span);
                int spanEnd = editable.getSpanEnd(span);
                // A span whose text was edited no longer matches and is skipped, so a partly
                // typed-over mention is left alone. For example, "@an" left under the username
                // "ann" is not deleted.
                if (spanStart >= 0
                        && spanEnd > spanStart
                        && spanEnd <= editable.length()
                        && ("@" + span.username).contentEquals(
                        editable.subSequence(spanStart, spanEnd))) {
                    // With a range, any intersection counts. With a caret, the caret must be
                    // inside the span or at its end: for a span over [3,7), carets 4 to 7 match
                    // and caret 3 does not.
                    boolean overlapsRange = selectionStart < selectionEnd
                            ? spanStart < selectionEnd && spanEnd > selectionStart
                            : spanStart < selectionStart
                            && selectionStart <= spanEnd;
                    // This also matches a caret one past the space after the mention. For example,
                    // in "hi @ann x" the span is over [3,7) and the caret is at 8.
                    boolean beforeSpace = selectionStart == selectionEnd
                            && selectionStart > 0
                            && editable.charAt(selectionStart - 1) == ' '
                            && spanEnd == selectionStart - 1;
                    if (!overlapsRange && !beforeSpace) {
                        continue;
                    }
                    startIndex = Math.min(startIndex, spanStart);
                    // One following space is swallowed too. In that example the cut becomes [3,8)
                    // and the text becomes "hi x".
                    if (spanEnd < editable.length()
                            && editable.charAt(spanEnd) == ' ') {
                        spanEnd++;
                    }
                    endIndex = Math.max(endIndex, spanEnd);
                    found = true;
                }
            }
            if (found) {
                range = new int[]{startIndex, endIndex};
            }
        }
        if (range == null) {
            return false;
        }
        editable.delete(range[0], range[1]);
        editText.setSelection(range[0]);
        return true;
    }
}
