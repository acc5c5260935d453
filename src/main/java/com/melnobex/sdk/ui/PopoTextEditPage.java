/*
 * Builds a vertical text-editing page in code: a header, a frame holding the EditText with a clear
 * button and a character counter, and a status line below that is hidden while empty. setMultiLine
 * switches the frame, input, button and counter between a fixed-height single-line layout and a
 * tall multi-line one, and setMaximumLength installs the length filter. Both end in updateState,
 * which shows the clear button only while there is text and shows the counter only in multi-line
 * mode. A text watcher and a click listener built with this page are attached to the input and the
 * clear button.
 */
package com.melnobex.sdk.ui;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.EditTextWatcher;
import app.auth.ViewClickListener;

import app.ui.MaxLengthFilter;

public final class PopoTextEditPage extends LinearLayout {
    public static final int DEFAULT_VALUE = 0;

    public final PageHeaderView header;
    public final FrameLayout inputContainer;
    public final EditText input;
    public final TextInputClearButton clearButton;
    public final TextView counterView;
    public final TextView statusView;
    public boolean multiLine;
    /**
     * Stays 0 until setMaximumLength is called; while it is 0 the counter shows only the current
     * length.
     */
    public int maxLength;

    public PopoTextEditPage(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(LinearLayout.VERTICAL);
        // Resource ids here and below are fixed integer references into the app's resources.
        setBackgroundColor(ContextCompat.getColor(context, 2131099757));

        header = new PageHeaderView(context, null);
        header.setId(2131362360);
        header.setActionText(2131821253);
        header.setActionStyle(1);
        header.setBottomDividerVisible(false);
        // -1 is match parent; the height comes from a dimension resource.
        addView(header, new LayoutParams(-1, getResources().getDimensionPixelSize(2131165372)));

        inputContainer = new FrameLayout(context);
        inputContainer.setBackgroundColor(ContextCompat.getColor(context, 2131099764));
        addView(inputContainer, new LayoutParams(-1, -2));

        input = new EditText(context);
        input.setId(2131362361);
        input.setBackground(null);
        input.setTextColor(ContextCompat.getColor(context, 2131099767));
        input.setHintTextColor(ContextCompat.getColor(context, 2131099765));
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131165371));
        input.setTypeface(Typeface.DEFAULT);
        inputContainer.addView(input);

        clearButton = new TextInputClearButton(context, null);
        clearButton.setId(2131362358);
        clearButton.setOnClickListener(new ViewClickListener(8, this));
        inputContainer.addView(clearButton);

        counterView = new TextView(context);
        counterView.setId(2131362359);
        counterView.setGravity(8388629);
        counterView.setTextColor(ContextCompat.getColor(context, 2131099768));
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        inputContainer.addView(counterView);

        statusView = new TextView(context);
        statusView.setId(2131362362);
        statusView.setTextColor(ContextCompat.getColor(context, 2131099768));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        statusView.setVisibility(View.GONE);
        statusView.setPadding(dpToPx(context, 16), dpToPx(context, 10), dpToPx(context, 16), 0);
        addView(statusView, new LayoutParams(-1, -2));

        input.addTextChangedListener(new EditTextWatcher(16, this));
        // Runs the single-line layout once so every child has layout params and the counter and
        // clear button start in a consistent state.
        setMultiLine(false);
    }

    public PageHeaderView getHeader() {
        return header;
    }

    public EditText getInput() {
        return input;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public void setActionText(int resId) {
        header.setActionText(resId);
    }

    public void setHint(int resId) {
        input.setHint(resId);
    }

    public void setInputEnabled(boolean enabled) {
        input.setEnabled(enabled);
        clearButton.setEnabled(enabled);
        // The clear button stays visible when disabled and is only dimmed to 42% opacity.
        clearButton.setAlpha(enabled ? 1f : 0.42f);
    }

    public void setMaximumLength(int value) {
        // Clamps to at least 1, so 0 or a negative value gives a one-character limit. The new
        // filter array replaces every filter already on the input.
        maxLength = Math.max(1, value);
        input.setFilters(new InputFilter[]{new MaxLengthFilter(maxLength)});
        updateState();
    }

    public void setMultiLine(boolean value) {
        multiLine = value;
        // Single-line mode gets a fixed height from a dimension resource; multi-line mode wraps
        // its content and adds an 8dp top margin.
        LayoutParams params = new LayoutParams(-1, value ? -2 : getResources().getDimensionPixelSize(2131165396));
        params.topMargin = value ? dpToPx(getContext(), 8) : 0;
        inputContainer.setLayoutParams(params);

        // Multi-line adds the multi-line flag to the same text class, so sentence capitalisation
        // is kept in both modes.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (value) {
            inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        }
        input.setInputType(inputType);
        if (value) {
            input.setSingleLine(false);
            input.setGravity(Gravity.TOP | Gravity.START);
            input.setMinLines(6);
            input.setMaxLines(14);
            // No Done action in multi-line mode, so Enter can insert line breaks instead of
            // closing the keyboard.
            input.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
            // The 48dp right padding, used in both modes, keeps text from running under the 48dp
            // clear button at the end of the frame.
            input.setPadding(0, 0, dpToPx(getContext(), 48), 0);
        } else {
            input.setSingleLine(true);
            input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            input.setMinLines(1);
            input.setMaxLines(1);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setPadding(0, 0, dpToPx(getContext(), 48), 0);
        }

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                -1,
                value ? -2 : -1,
                Gravity.TOP | Gravity.START);
        inputParams.setMargins(
                dpToPx(getContext(), 20),
                value ? dpToPx(getContext(), 12) : 0,
                dpToPx(getContext(), 20),
                value ? dpToPx(getContext(), 28) : 0);
        input.setLayoutParams(inputParams);

        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                dpToPx(getContext(), 48),
                dpToPx(getContext(), 48),
                Gravity.END | (value ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        buttonParams.topMargin = value ? dpToPx(getContext(), 4) : 0;
        clearButton.setLayoutParams(buttonParams);

        FrameLayout.LayoutParams counterParams = new FrameLayout.LayoutParams(
                -2,
                dpToPx(getContext(), 24),
                Gravity.BOTTOM | Gravity.END);
        counterParams.setMargins(0, 0, dpToPx(getContext(), 20), dpToPx(getContext(), 6));
        counterView.setLayoutParams(counterParams);

        updateState();
    }

    public void setStatusText(int resId) {
        setStatusText(getResources().getText(resId));
    }

    public void setStatusText(CharSequence text) {
        // Null and empty text both clear and hide the status line, so it takes no space until
        // there is something to show.
        boolean hasText = text != null && text.length() > 0;
        statusView.setText(hasText ? text : "");
        statusView.setVisibility(hasText ? VISIBLE : GONE);
    }

    public void setSubmitEnabled(boolean enabled) {
        header.getActionTextView().setEnabled(enabled);
    }

    public void setTitle(int resId) {
        header.setTitle(resId);
    }

    public void setTitle(CharSequence title) {
        header.setTitle(title);
    }

    /**
     * Must run after any change to the text, the mode or the maximum length, because it alone
     * decides whether the clear button and the counter are visible.
     */
    public final void updateState() {
        boolean hasText = input.length() > 0;
        clearButton.setVisibility(hasText ? VISIBLE : GONE);
        if (!multiLine) {
            counterView.setVisibility(GONE);
            return;
        }

        // Counts code points, not chars, so a surrogate pair counts once. Example: "a" followed by
        // one emoji is 3 chars but 2 code points; with maxLength 10 the counter is formatted from
        // 2 and 10.
        int length = Character.codePointCount(input.getText(), 0, input.length());
        counterView.setText(maxLength > 0
                ? getResources().getString(2131821252, length, maxLength)
                : String.valueOf(length));
        counterView.setVisibility(VISIBLE);
    }

    public static int dpToPx(Context context, int value) {
        // Rounds to the nearest pixel. Example: 16dp at density 2.75 is 44.0, so 44; 20dp at 1.5
        // is 30.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

}
