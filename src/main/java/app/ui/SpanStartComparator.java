/*
 * Orders mention spans by their start in the given Editable. Kind 0 sorts ascending and any other
 * kind sorts descending.
 */
package app.ui;

import android.text.Editable;
import android.text.Spanned;

import java.util.Comparator;

public final class SpanStartComparator implements Comparator {
    public final Editable editable;

    public SpanStartComparator(Editable editable, int kind) {
        this.kind = kind;
        this.editable = editable;
    }

    @Override
    public final int compare(Object object, Object object2) {
        switch (kind) {
            case 0: {
                MentionSpan mentionSpan = (MentionSpan) object;
                MentionSpan mentionSpan2 = (MentionSpan) object2;
                Spanned spanned = this.editable;
                // Spans starting at 3 and 10 sort as 3 then 10. A span no longer in the text
                // starts at -1, so it sorts first.
                return Integer.compare(spanned.getSpanStart(mentionSpan), spanned.getSpanStart(mentionSpan2));
            }
            default: {
                MentionSpan mentionSpan = (MentionSpan) object;
                MentionSpan mentionSpan3 = (MentionSpan) object2;
                Spanned spanned = this.editable;
                // The arguments are swapped, so spans starting at 3 and 10 sort as 10 then 3.
                return Integer.compare(spanned.getSpanStart(mentionSpan3), spanned.getSpanStart(mentionSpan));
            }
        }
    }

    public final int kind;
}
