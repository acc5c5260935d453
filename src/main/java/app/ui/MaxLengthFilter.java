/*
 * Trims inserted text so the field never exceeds maxLength code points, counting the text kept on
 * both sides of the replaced range.
 */
package app.ui;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/** Limits the input length, counted in Unicode code points. */
public final class MaxLengthFilter implements InputFilter {

  public final int maxLength;

  public MaxLengthFilter(int maximum) {
    if (maximum <= 0) throw new IllegalArgumentException("maximum must be positive");
    maxLength = maximum;
  }

  @Override
  public final CharSequence filter(
      CharSequence source, int start, int end, Spanned destination, int destinationStart, int destinationEnd) {
    int before = Character.codePointCount(destination, 0, destinationStart);
    int after = Character.codePointCount(destination, destinationEnd, destination.length());
    // For example, with a limit of 80, if 78 code points remain around the replaced range, 2 are
    // left. A 5-code-point paste is then cut to its first 2, while an insert that fits returns
    // null and is kept as typed.
    int remaining = maxLength - before - after;
    int value = Character.codePointCount(source, start, end);
    if (remaining >= value) return null;
    if (remaining <= 0) return "";
    // Cuts on a code point boundary so surrogate pairs are never split, and copies the spans
    // inside the kept part.
    int accepted = Character.offsetByCodePoints(source, start, remaining);
    if (source instanceof Spanned styled) {
      SpannableString result = new SpannableString(source.subSequence(start, accepted));
      TextUtils.copySpansFrom(styled, start, accepted, null, result, 0);
      return result;
    }
    return source.subSequence(start, accepted);
  }
}
