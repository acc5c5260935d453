/*
 * Builds and runs a sheet laid over a parent ViewGroup for writing a message to one or more
 * recipients. The sheet holds a title, the recipients' avatars and joined names, a caller-supplied
 * card view, a text input, and cancel and send buttons. These sit in a scrolling sheet on a
 * clickable full-size backdrop. show attaches the backdrop, registers a back-press callback,
 * styles the system bars and adds a color overlay. hideAnimated plays the exit animation, and
 * dismiss tears everything down again. The dismissing and dismissed flags keep show, hideAnimated
 * and dismiss from overlapping, and setSending locks the controls while a send is under way.
 */
package app.ui;

import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import app.auth.EditTextWatcher;
import app.auth.PaddingInsetsListener;
import app.chat2.CacheStore;
import androidx.core.widget.TextViewCompat;
import app.chat2.ListUtils;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.AvatarView;

import java.util.List;
import java.util.WeakHashMap;

public final class RecipientsComposer {
    public final Fragment host;
    public ViewGroup parent;
    public List recipients;
    public final SheetAction callback;
    public final LinearLayout recipientsRow;
    public final EditText input;
    public final Button cancelButton;
    public final Button sendButton;
    public final FrameLayout root;
    public BackCallback backCallback;
    /**
     * Created by show through ViewUtils.addColorOverlay, then released and set back to null by
     * dismiss, so show adds at most one overlay per showing.
     */
    public OverlayHolder overlay;
    /**
     * dismissing is true from hideAnimated until dismiss; dismissed is true from dismiss until the
     * next show.
     */
    public boolean dismissing;
    public boolean dismissed;
    public boolean sending;
    /**
     * Whether hideKeyboard has replaced the parent's descendant focusability; savedFocusability
     * holds the value that dismiss puts back.
     */
    public boolean focusChanged;
    public int savedFocusability = 262144;

    public RecipientsComposer(
            Fragment owner,
            ViewGroup container,
            List recipients,
            CardPopupContainer cardView,
            SheetAction callback) {
        this.host = owner;
        this.parent = container;
        // Checked before any view is built, so the first refreshRecipients always sees at least
        // one recipient.
        if (recipients.isEmpty()) {
            throw new IllegalArgumentException("recipients must not be empty");
        }
        this.recipients = ListUtils.unmodifiableCopy(recipients);
        this.callback = callback;

        LinearLayout content = new LinearLayout(container.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        // Sizes here are dp values passed through toPx; at density 3, toPx(23) is 69 px and the
        // larger bottom padding toPx(62) is 186 px.
        content.setPadding(toPx(23), toPx(24), toPx(23), toPx(62));

        TextView titleView = new TextView(this.parent.getContext());
        titleView.setTextSize(2, 15.0F);
        titleView.setTextColor(ContextCompat.getColor(this.parent.getContext(), 2131099767));
        titleView.setTypeface(Typeface.DEFAULT, 1);
        titleView.setText(2131820874);
        content.addView(titleView, new LinearLayout.LayoutParams(-1, -2));

        this.recipientsRow = new LinearLayout(this.parent.getContext());
        this.recipientsRow.setOrientation(LinearLayout.VERTICAL);
        this.recipientsRow.setClickable(false);
        this.recipientsRow.setFocusable(false);
        LinearLayout.LayoutParams recipientsParams =
                new LinearLayout.LayoutParams(-1, -2);
        recipientsParams.topMargin = toPx(19);
        content.addView(this.recipientsRow, recipientsParams);

        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.topMargin = toPx(16);
        cardParams.gravity = 1;
        content.addView(cardView, cardParams);

        this.input = new EditText(this.parent.getContext());
        this.input.setHint(2131820888);
        this.input.setTextSize(2, 14.7F);
        this.input.setTextColor(ContextCompat.getColor(this.parent.getContext(), 2131099767));
        this.input.setHintTextColor(ContextCompat.getColor(this.parent.getContext(), 2131099765));
        this.input.setBackgroundResource(2131230969);
        this.input.setGravity(8388627);
        this.input.setIncludeFontPadding(false);
        this.input.setInputType(147457);
        this.input.setMaxLines(4);
        this.input.setVerticalScrollBarEnabled(false);
        TextViewCompat.setLineHeight(this.input, toPx(20));
        this.input.setImeOptions(268435462);
        // The input has a fixed height of 44 dp, shows at most 4 lines, and is given a
        // MaxLengthFilter of 1000.
        this.input.setFilters(new InputFilter[] {new MaxLengthFilter(1000)});
        this.input.setPadding(toPx(12), 0, toPx(12), 0);
        LinearLayout.LayoutParams inputParams =
                new LinearLayout.LayoutParams(-1, toPx(44));
        inputParams.topMargin = toPx(10);
        content.addView(this.input, inputParams);
        this.input.addTextChangedListener(new EditTextWatcher(14, this));

        LinearLayout buttonRow = new LinearLayout(this.parent.getContext());
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(17);
        this.cancelButton = new Button(
                this.parent.getContext(),
                null,
                0,
                2131886299);
        this.cancelButton.setText(2131820871);
        this.sendButton = new Button(
                this.parent.getContext(),
                null,
                0,
                2131886297);
        this.sendButton.setText(2131820897);
        // Both buttons take the same width and height dimensions; only the send button gets a left
        // margin, which provides the gap between them.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                this.parent.getResources().getDimensionPixelSize(2131165344),
                this.parent.getResources().getDimensionPixelSize(2131165343));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(
                this.parent.getResources().getDimensionPixelSize(2131165344),
                this.parent.getResources().getDimensionPixelSize(2131165343));
        sendParams.leftMargin = this.parent.getResources().getDimensionPixelSize(2131165342);
        buttonRow.addView(this.cancelButton, cancelParams);
        buttonRow.addView(this.sendButton, sendParams);
        LinearLayout.LayoutParams actionRowParams =
                new LinearLayout.LayoutParams(-1, -2);
        actionRowParams.topMargin = toPx(22);
        content.addView(buttonRow, actionRowParams);

        ScrollView sheet = new ScrollView(container.getContext());
        sheet.setFillViewport(true);
        sheet.setBackgroundResource(2131230979);
        sheet.addView(content, new FrameLayout.LayoutParams(-1, -2));
        PaddingInsetsListener insetsListener = new PaddingInsetsListener(
                sheet.getPaddingLeft(), sheet.getPaddingTop(), sheet.getPaddingRight(), sheet.getPaddingBottom(), 5);
        // requestApplyInsets asks for insets to be dispatched again, so the listener just set runs
        // even if insets were already delivered to this view.
        ViewCompat.setOnApplyWindowInsetsListener(sheet, insetsListener);
        ViewCompat.requestApplyInsets(sheet);

        this.root = new FrameLayout(this.parent.getContext());
        this.root.setBackgroundColor(ContextCompat.getColor(this.parent.getContext(), 2131099784));
        this.root.setClickable(true);
        this.root.setFocusable(true);
        this.root.addView(sheet, new FrameLayout.LayoutParams(-1, -2, 80));
        this.root.setOnClickListener(new RetryClickListener(this, 0));
        // A clickable sheet consumes its own taps, so only taps on the backdrop around it reach
        // the root's click listener.
        sheet.setClickable(true);
        this.cancelButton.setOnClickListener(new RetryClickListener(this, 1));
        this.sendButton.setOnClickListener(
                new ActionClickListener(this, 12, callback));
        // Runs last because it needs recipientsRow and parent, both set above.
        refreshRecipients();
    }

    /**
     * Rebuilds the recipient area from the current list; removeAllViews first means repeated calls
     * replace the old views rather than add to them.
     */
    public final void refreshRecipients() {
        this.recipientsRow.removeAllViews();

        LinearLayout avatarRow = new LinearLayout(this.parent.getContext());
        avatarRow.setOrientation(LinearLayout.HORIZONTAL);
        avatarRow.setGravity(16);

        boolean singleRecipient = this.recipients.size() == 1;
        // A single recipient gets a 40 dp avatar; several recipients get 36 dp each.
        int avatarSize = toPx(singleRecipient ? 40 : 36);

        for (int i = 0; i < this.recipients.size(); i++) {
            // Each element must be a NamedValue; any other type throws ClassCastException here.
            NamedValue person = (NamedValue) this.recipients.get(i);
            AvatarView avatarView = new AvatarView(this.parent.getContext(), null);
            avatarView.setAvatar(person.name, person.value);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                    avatarSize,
                    avatarSize);
            // Only avatars after the first get the 8 dp gap, so the row starts flush with the
            // edge.
            if (i > 0) {
                avatarParams.leftMargin = toPx(8);
            }
            avatarRow.addView(avatarView, avatarParams);
        }

        TextView nameText = new TextView(this.parent.getContext());
        nameText.setTextSize(2, 17.0F);
        nameText.setTextColor(ContextCompat.getColor(this.parent.getContext(), 2131099767));
        nameText.setSingleLine(true);
        nameText.setEllipsize(TextUtils.TruncateAt.END);

        // Names are joined with '、', so recipients named A, B and C show as "A、B、C", ellipsized at
        // the end when the line is too long.
        StringBuilder namesText = new StringBuilder();
        for (Object recipient : this.recipients) {
            NamedValue person = (NamedValue) recipient;
            if (namesText.length() > 0) {
                namesText.append("、");
            }
            namesText.append(person.name);
        }
        nameText.setText(namesText.toString());

        // One recipient sits beside its name; several scroll horizontally above the names.
        if (singleRecipient) {
            this.recipientsRow.setOrientation(LinearLayout.HORIZONTAL);
            this.recipientsRow.setGravity(16);
            this.recipientsRow.addView(
                    avatarRow,
                    new LinearLayout.LayoutParams(-2, -2));
            // Zero width with weight 1 gives the name all the space left beside the avatar, so a
            // long name is cut by the ellipsis instead of squeezing the avatar.
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    0,
                    -2,
                    1.0F);
            nameParams.leftMargin = toPx(10);
            this.recipientsRow.addView(nameText, nameParams);
        } else {
            this.recipientsRow.setOrientation(LinearLayout.VERTICAL);
            this.recipientsRow.setGravity(8388611);
            HorizontalScrollView avatarScroll =
                    new HorizontalScrollView(this.parent.getContext());
            avatarScroll.setHorizontalScrollBarEnabled(false);
            avatarScroll.addView(avatarRow, new FrameLayout.LayoutParams(-2, -2));
            this.recipientsRow.addView(
                    avatarScroll,
                    new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                    -1,
                    -2);
            nameParams.topMargin = toPx(8);
            this.recipientsRow.addView(nameText, nameParams);
        }
    }

    /**
     * Tears the sheet down at once, whether it is shown still, in its exit animation, or already
     * detached.
     */
    public final void dismiss() {
        FrameLayout dialogRoot = this.root;
        // Any running enter or exit animation on the root is stopped first.
        dialogRoot.clearAnimation();
        this.dismissing = false;
        this.dismissed = true;
        // hideKeyboard must run before the restore below: it blocks the parent's descendants and
        // moves focus to the parent, so the input has lost focus before the saved setting returns.
        hideKeyboard();
        dismissSheet();
        // The parent is null if the root was never shown or has already been removed, and then
        // there is nothing to detach.
        ViewGroup currentParent = (ViewGroup) dialogRoot.getParent();
        if (currentParent != null) {
            currentParent.removeView(dialogRoot);
        }
        if (this.focusChanged) {
            this.parent.setDescendantFocusability(this.savedFocusability);
            this.focusChanged = false;
        }
        OverlayHolder overlayHolder = this.overlay;
        if (overlayHolder != null) {
            // Detach the color overlay and its layout listener only once.
            if (!overlayHolder.released) {
                overlayHolder.released = true;
                View.OnLayoutChangeListener listener = overlayHolder.listener;
                View target = (View) overlayHolder.target;
                target.removeOnLayoutChangeListener(listener);
                target.getOverlay().remove(overlayHolder.drawable);
            }
            this.overlay = null;
        }
    }

    /**
     * Disables and unregisters the back callback; with no callback it returns at once, so repeated
     * calls do nothing more.
     */
    public final void dismissSheet() {
        BackCallback callback = this.backCallback;
        if (callback == null) {
            return;
        }
        callback.setEnabled(false);
        this.backCallback.remove();
        this.backCallback = null;
    }

    /**
     * Starts the exit animation unless the sheet is detached, already leaving or dismissed.
     * dismissing is set first, so a second back press or tap does not start another animation, and
     * show refuses to reattach while it is true.
     */
    public final void hideAnimated() {
        FrameLayout dialogRoot = this.root;
        if (dialogRoot.getParent() == null || this.dismissing || this.dismissed) {
            return;
        }
        this.dismissing = true;
        hideKeyboard();
        // The back callback is removed before the animation starts, so back presses during it go
        // to other handlers.
        dismissSheet();
        Animation exitAnimation = AnimationUtils.loadAnimation(
                this.parent.getContext(),
                R.anim.recipients_sheet_exit);
        exitAnimation.setAnimationListener(new SheetExitListener(this));
        dialogRoot.startAnimation(exitAnimation);
    }

    /**
     * Converts dp to pixels with rounding to the nearest integer: at density 2.625, toPx(19) =
     * round(49.875) = 50.
     */
    public final int toPx(int value) {
        return Math.round(value * this.parent.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes focus off the input and hides the soft keyboard. It saves the parent's focusability
     * only on the first call before dismiss restores it.
     */
    public final void hideKeyboard() {
        // Block focus on the parent's children while the sheet is shown, remembering the old setting.
        if (!this.focusChanged) {
            this.savedFocusability = this.parent.getDescendantFocusability();
            this.focusChanged = true;
            this.parent.setDescendantFocusability(393216);
            this.parent.setFocusable(true);
            this.parent.setFocusableInTouchMode(true);
        }
        // With descendants blocked, the parent takes focus itself, which pulls focus off the
        // input.
        this.parent.requestFocus();
        FrameLayout dialogRoot = this.root;
        InputMethodManager inputMethodManager = (InputMethodManager) dialogRoot.getContext()
                .getSystemService("input_method");
        // The root's token is null when it is not attached, so the parent's token is used; with
        // neither token, or with no InputMethodManager, nothing is hidden.
        IBinder windowToken = dialogRoot.getWindowToken();
        if (windowToken == null) {
            windowToken = this.parent.getWindowToken();
        }
        if (inputMethodManager == null || windowToken == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Locks or unlocks the input and both buttons around a send and swaps the send button label
     * between its two texts.
     */
    public final void setSending(boolean sending) {
        this.sending = sending;
        boolean enabled = !sending;
        this.input.setEnabled(enabled);
        this.cancelButton.setEnabled(enabled);
        this.sendButton.setEnabled(enabled);
        this.sendButton.setText(sending ? 2131820898 : 2131820897);
        if (this.backCallback != null) {
            // Back stays disabled while sending, and also whenever the sheet is detached or
            // leaving.
            boolean backEnabled = !sending
                    && this.root.getParent() != null
                    && !this.dismissing;
            this.backCallback.setEnabled(backEnabled);
        }
        // A disabled root still consumes taps but does not fire its click listener, so backdrop
        // taps do nothing during a send.
        this.root.setEnabled(enabled);
    }

    /**
     * Attaches the sheet to the parent. It returns at once if the root is already attached or an
     * exit animation is still running, and otherwise clears dismissed.
     */
    public final void show(boolean animated) {
        FrameLayout dialogRoot = this.root;
        if (dialogRoot.getParent() != null || this.dismissing) {
            return;
        }
        this.dismissed = false;
        // The callback is created once per showing and bound to the host's view lifecycle, so the
        // dispatcher drops it when that view is destroyed. getViewLifecycleOwner throws if the
        // host has no view, so show must be called while it has one.
        if (this.backCallback == null) {
            this.backCallback = new BackCallback(7, this);
            this.host.requireActivity().getOnBackPressedDispatcher().addCallback(this.host.getViewLifecycleOwner(), this.backCallback);
        }

        this.parent.addView(
                dialogRoot,
                new ViewGroup.LayoutParams(-1, -1));
        // requireActivity below is reached only after this check, so a host with no activity skips
        // the window styling instead of throwing.
        if (this.host.getActivity() != null) {
            // Draw edge to edge and tint the navigation bar with the overlay color.
            int overlayColor = ContextCompat.getColor(this.parent.getContext(), 2131099785);
            Window window = this.host.requireActivity().getWindow();
            WindowStyle.prepareWindow(window);
            if (Build.VERSION.SDK_INT < 35) {
                window.clearFlags(134217728);
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(0);
                window.setNavigationBarColor(overlayColor);
                if (Build.VERSION.SDK_INT >= 28) {
                    window.getAttributes().layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    window.setStatusBarContrastEnforced(false);
                    window.setNavigationBarContrastEnforced(false);
                }
            }

            // A luminance of 0.5 or more counts as light and switches the navigation bar to its
            // light appearance. The status bar is set to non-light in both cases.
            boolean darkForeground = ColorUtils.calculateLuminance(overlayColor) >= 0.5D;
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, decorView);
            windowInsetsController.setAppearanceLightStatusBars(false);
            windowInsetsController.setAppearanceLightNavigationBars(darkForeground);
        }

        // The overlay is added once and kept until dismiss clears it, so showing again after a
        // hide without dismiss adds no second overlay.
        if (this.overlay == null) {
            this.overlay = ViewUtils.addColorOverlay(dialogRoot, 0, 2131099785);
            // A root that was only just added may not have insets yet, so the parent's are used;
            // if neither has any, applyInsets is skipped.
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(dialogRoot);
            if (rootInsets == null) {
                rootInsets = ViewCompat.getRootWindowInsets(this.parent);
            }
            if (rootInsets != null) {
                Insets systemInsets = rootInsets.getInsets(135);
                this.overlay.applyInsets(systemInsets.top, systemInsets.bottom);
            }
        }

        if (this.backCallback != null) {
            this.backCallback.setEnabled(true);
        }

        if (animated) {
            Animation enterAnimation = AnimationUtils.loadAnimation(
                    this.parent.getContext(),
                    R.anim.recipients_sheet_enter);
            dialogRoot.startAnimation(enterAnimation);
        }
    }
}
