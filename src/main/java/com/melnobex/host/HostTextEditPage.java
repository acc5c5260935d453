/*
 * Builds a full-page text-entry screen in code: a header on top, then a frame that holds an
 * EditText, a clear button laid over its right edge and a character counter pinned at the bottom
 * right. The constructor creates all child views first and calls setMultiLine last, because
 * setMultiLine sets layout params on every child and then runs updateCounter, which reads the
 * input. setMultiLine can be called again later to rebuild the layout for the other mode.
 * setMaximumLength stores the limit that updateCounter puts into the counter text, and
 * updateCounter keeps the clear button and counter in step with the input's text.
 */
package com.melnobex.host;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.EditTextWatcher;
import app.auth.ViewClickListener;

public final class HostTextEditPage extends LinearLayout {
    public final HostPageHeaderView header;
    public final FrameLayout inputContainer;
    public final EditText input;
    public final ImageButton clearButton;
    public final TextView counter;

    /**
     * Set only through setMultiLine so the layout always matches it; updateCounter reads it to
     * decide whether the counter shows.
     */
    public boolean multiLine;
    /**
     * Stays 0 until setMaximumLength runs, and while it is 0 the counter shows a bare character
     * count.
     */
    public int maximumLength;

    public HostTextEditPage(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(VERTICAL);
        setBackgroundColor(ContextCompat.getColor(context, 2131099750));
        header = new HostPageHeaderView(context, null);
        header.setId(2131361977);
        header.setActionText(context.getString(2131821326));
        header.setActionStyle(1);
        header.setDividerVisible(false);
        // The header gets a fixed height taken from a dimension resource.
        addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(2131165319)));
        inputContainer = new FrameLayout(context);
        inputContainer.setBackgroundColor(ContextCompat.getColor(context, 2131099727));
        addView(inputContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input = new EditText(context);
        input.setId(2131361978);
        // Removing the EditText's default background lets the container's color show through.
        input.setBackground(null);
        input.setTextColor(ContextCompat.getColor(context, 2131099729));
        input.setHintTextColor(ContextCompat.getColor(context, 2131099818));
        // getDimension already returns pixels, so the unit is PX; SP here would scale the size a
        // second time.
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(2131165320));
        input.setTypeface(Typeface.DEFAULT);
        inputContainer.addView(input);
        clearButton = new ImageButton(context);
        clearButton.setId(2131361975);
        clearButton.setBackground(null);
        clearButton.setContentDescription(context.getString(2131821347));
        clearButton.setImageResource(2131230896);
        clearButton.setPadding(dpToPx(context, 12), dpToPx(context, 12),
                dpToPx(context, 12), dpToPx(context, 12));
        clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts hidden; updateCounter shows it as soon as the input holds text.
        clearButton.setVisibility(GONE);
        clearButton.setOnClickListener(new ViewClickListener(1, this));
        inputContainer.addView(clearButton);
        counter = new TextView(context);
        counter.setId(2131361976);
        counter.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        counter.setTextColor(ContextCompat.getColor(context, 2131099818));
        counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        inputContainer.addView(counter);
        input.addTextChangedListener(new EditTextWatcher(0, this));
        setMultiLine(false);
    }

    public HostPageHeaderView getHeader() {
        return header;
    }

    public EditText getInput() {
        return input;
    }

    public void setTitle(CharSequence text) {
        header.setTitle(text);
    }

    public void setHint(CharSequence hint) {
        input.setHint(hint);
    }

    /**
     * Values below 1 are clamped, so setMaximumLength(0) or a negative value gives a limit of 1;
     * the LengthFilter then cuts typed or pasted text at that length, and setFilters replaces any
     * filters set before.
     */
    public void setMaximumLength(int maximumLength) {
        this.maximumLength = Math.max(1, maximumLength);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maximumLength)});
        updateCounter();
    }

    public void setMultiLine(boolean multiLine) {
        this.multiLine = multiLine;
        // Fresh layout params are built on each call, so switching modes leaves no stale margins.
        // Single-line uses a fixed container height from a resource; multi-line wraps its content
        // and adds an 8dp top margin.
        LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                multiLine
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : getResources().getDimensionPixelSize(2131165323));
        containerLp.topMargin = multiLine ? dpToPx(getContext(), 8) : 0;
        inputContainer.setLayoutParams(containerLp);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | (multiLine ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        input.setSingleLine(!multiLine);
        input.setGravity(multiLine ? Gravity.TOP | Gravity.START : Gravity.CENTER_VERTICAL | Gravity.START);
        // In multi-line mode the field is at least 6 lines tall and grows to at most 14; past that
        // the text scrolls inside it.
        input.setMinLines(multiLine ? 6 : 1);
        input.setMaxLines(multiLine ? 14 : 1);
        // With IME_NULL the Enter key in multi-line mode inserts a newline; single-line mode shows
        // a Done action instead.
        input.setImeOptions(multiLine
                ? EditorInfo.IME_NULL
                : EditorInfo.IME_ACTION_DONE);
        // Leaves room on the right for the clear button.
        input.setPadding(0, 0, dpToPx(getContext(), 48), 0);
        // In single-line mode the input fills the container's height so CENTER_VERTICAL centers
        // the text; in multi-line mode the 28dp bottom margin keeps text out of the strip where
        // the counter sits.
        ViewGroup.MarginLayoutParams inputLp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                multiLine
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : LinearLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.START);
        inputLp.setMargins(
                dpToPx(getContext(), 20),
                multiLine ? dpToPx(getContext(), 12) : 0,
                dpToPx(getContext(), 20),
                multiLine ? dpToPx(getContext(), 28) : 0);
        input.setLayoutParams(inputLp);
        // A 48dp square touch target; with the 12dp padding set in the constructor the icon gets
        // 24dp. It is centered vertically in single-line mode and sits 4dp from the top in
        // multi-line mode.
        FrameLayout.LayoutParams clearLp = new FrameLayout.LayoutParams(
                dpToPx(getContext(), 48),
                dpToPx(getContext(), 48),
                Gravity.END | (multiLine ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        clearLp.topMargin = multiLine ? dpToPx(getContext(), 4) : 0;
        clearButton.setLayoutParams(clearLp);
        ViewGroup.MarginLayoutParams counterLp = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dpToPx(getContext(), 24),
                Gravity.BOTTOM | Gravity.END);
        counterLp.setMargins(0, 0, dpToPx(getContext(), 20), dpToPx(getContext(), 6));
        counter.setLayoutParams(counterLp);
        // Needed because the mode decides whether the counter is visible.
        updateCounter();
    }

    /**
     * Enables or disables the header's action text.
     */
    public void setSubmitEnabled(boolean enabled) {
        header.getActionTextView().setEnabled(enabled);
    }

    // Shows the clear button when there is text; the counter is only shown in multi-line mode.
    public final void updateCounter() {
        Editable text = input.getText();
        boolean hasText = text.length() > 0;
        clearButton.setVisibility(hasText ? VISIBLE : GONE);
        if (!multiLine) {
            counter.setVisibility(GONE);
            return;
        }
        // With a limit the counter uses a format resource that takes the current length and the
        // limit, for example 5 and 100; with a limit of 0 it shows only the length.
        counter.setText(maximumLength > 0
                ? getResources().getString(2131821348, text.length(), maximumLength)
                : String.valueOf(text.length()));
        counter.setVisibility(VISIBLE);
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, 12dp gives 33px.
     */
    public static int dpToPx(
            Context context,
            int dp)
    {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public static final int DEFAULT_FLAG = 0;
}
