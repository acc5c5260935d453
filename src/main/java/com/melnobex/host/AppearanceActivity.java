/*
 * Shows three theme choices, each row wired to a ThemeChoiceClickListener carrying the value 1, 2
 * or 3, and marks the one that matches the stored theme mode.
 */
package com.melnobex.host;

import app.ui.ThemeModes;
import app.ui.WindowStyle;

import android.os.Bundle;
import android.view.View;

import app.base.BaseActivity;

import app.auth.ThemeChoiceClickListener;
import app.auth.ViewClickListener;

public final class AppearanceActivity extends BaseActivity {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowStyle.applyWindowColor(this, 2131099721);
        setContentView(2131558429);
        HostPageHeaderView header = findViewById(2131361860);
        WindowStyle.applyHeaderInsets(findViewById(2131361863), header);
        header.getBackButton().setOnClickListener(new ViewClickListener(0, this));
        findViewById(2131361864).setOnClickListener(new ThemeChoiceClickListener(this, 1, 0));
        findViewById(2131361861).setOnClickListener(new ThemeChoiceClickListener(this, 2, 0));
        findViewById(2131361858).setOnClickListener(new ThemeChoiceClickListener(this, 3, 0));

        // Each marker view is shown only for its own mode, so exactly one is visible for modes 1
        // to 3 and none for any other value.
        int mode = ThemeModes.getThemeMode(this);
        findViewById(2131361865).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        findViewById(2131361862).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        findViewById(2131361859).setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    }
}
