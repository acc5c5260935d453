/*
 * Edits a single text value passed in through intent extras and returns it to the caller. onCreate
 * reads the title, label, starting value, maximum length (80 when absent) and the required and
 * multi_line flags, then sets up the page and its input. A text watcher and an editor-action
 * listener hook into the input, and the header buttons use ActivityClickListener.
 * updateSubmitState enables the submit action only when the trimmed text differs from the trimmed
 * starting value and, for required fields, is not empty. submit applies the same checks before it
 * returns the field name and the new value with RESULT_OK.
 */
package com.melnobex.host;

import app.ui.WindowStyle;

import app.media.codec.DeferredAction;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.core.view.ViewCompat;

import app.base.BaseActivity;

import app.auth.ActivityClickListener;
import app.auth.EditTextWatcher;
import app.auth.EditorActionListener;
import app.auth.PaddingInsetsListener;

import java.util.WeakHashMap;

public final class TextEditActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;
    public HostTextEditPage page;
    public EditText input;
    /**
     * Stored trimmed, so edits that only add or remove surrounding spaces do not count as changes.
     */
    public String originalValue;
    public boolean required;
    public boolean multiLine;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099750);
        setContentView(2131558440);
        View content = findViewById(2131362466);
        // The listener receives the layout's padding as it is before any insets arrive, plus the
        // mode value 4.
        ViewCompat.setOnApplyWindowInsetsListener(content, new PaddingInsetsListener(
                content.getPaddingLeft(),
                content.getPaddingTop(),
                content.getPaddingRight(),
                content.getPaddingBottom(),
                4));
        ViewCompat.requestApplyInsets(content);

        String title = getIntent().getStringExtra("title");
        String label = getIntent().getStringExtra("label");
        String value = getIntent().getStringExtra("value");
        int maxLength = getIntent().getIntExtra("maximum_length", 80);
        required = getIntent().getBooleanExtra("required", false);
        multiLine = getIntent().getBooleanExtra("multi_line", false);
        // Uses the same view id as content above, so the inset listener and the page sit on one
        // view.
        page = findViewById(2131362466);
        page.setTitle(title);
        page.setHint(label);
        page.setMultiLine(multiLine);
        page.setMaximumLength(maxLength);
        input = page.getInput();
        originalValue = value == null ? "" : value.trim();
        // The input shows the value untrimmed while originalValue is trimmed; for " Ann " the
        // field shows the spaces, yet submit stays off until the trimmed text is no longer "Ann".
        input.setText(value == null ? "" : value);
        // Places the cursor after the last character.
        input.setSelection(input.length());
        // Attached after setText, so filling in the starting value does not send a change to the
        // watcher.
        input.addTextChangedListener(new EditTextWatcher(2, this));
        input.setOnEditorActionListener(new EditorActionListener(0, this));
        page.getHeader().getBackButton().setOnClickListener(new ActivityClickListener(this, 0));
        page.getHeader().getActionTextView().setOnClickListener(new ActivityClickListener(this, 1));
        // Run once for the starting state; for an unchanged value this disables submit.
        updateSubmitState();
        input.requestFocus();
        // Posted on the input's queue, so it runs after onCreate returns rather than during it.
        input.post(new DeferredAction(21, this));
    }

    public final void submit() {
        String value = input.getText().toString().trim();
        // Submitting an unchanged value does nothing: no error is shown and the activity stays
        // open.
        if (value.equals(originalValue)) {
            return;
        }
        if (required && TextUtils.isEmpty(value)) {
            input.setError(getString(2131821349));
            input.requestFocus();
            return;
        }
        // The field extra is passed back from the launching intent so the caller can match the
        // result; it is null when that extra was not supplied.
        Intent result = new Intent()
                .putExtra("field", getIntent().getStringExtra("field"))
                .putExtra("value", value);
        setResult(RESULT_OK, result);
        finish();
    }

    public final void updateSubmitState() {
        // Stops the method if it is called before onCreate has assigned page and input.
        if (page == null || input == null) {
            return;
        }
        String value = input.getText().toString().trim();
        boolean changed = !value.equals(originalValue);
        // Optional fields accept an empty value, so clearing a non-empty optional value counts as
        // a valid change.
        boolean valid = !required || !TextUtils.isEmpty(value);
        page.setSubmitEnabled(changed && valid);
    }
}
