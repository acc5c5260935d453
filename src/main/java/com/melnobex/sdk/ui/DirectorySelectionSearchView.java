package com.melnobex.sdk.ui;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import app.auth.EditTextWatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.ProfileSnapshot;
import app.ui.SearchViewAction;
import app.ui.SearchFocusListener;
import app.ui.RemovalEndAction;
import app.ui.ChipGestureListener;
import app.ui.ResultsPreDrawListener;
import app.ui.ItemCallback;
import app.ui.DirectorySearchEditText;
import app.ui.SelectableAvatarView;

public final class DirectorySelectionSearchView extends HorizontalScrollView {
    public static final int DEFAULT_STATE = 0;

    public LinkedHashMap savedState;
    public ItemCallback actionListener;
    public boolean interactionEnabled = true;
    public boolean selectedPeopleVisible = true;
    public String pendingRemovalId;
    public ArrayList selectedItems = new ArrayList();
    public ObjectAnimator animator;
    public ResultsPreDrawListener preDrawListener;
    public final GestureDetector gestureDetector;
    public final LinearLayout chipContainer;
    public final DirectorySearchEditText searchInput;
    public final LinkedHashMap chipViews = new LinkedHashMap();
    public final LinkedHashSet selectedIds = new LinkedHashSet();
    public final LinkedHashSet disabledIds = new LinkedHashSet();
    public final LinkedHashSet removingIds = new LinkedHashSet();
    public final LinkedHashMap animators = new LinkedHashMap();
    public final SearchViewAction scrollRunnable = new SearchViewAction(this, 1);

    public DirectorySelectionSearchView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(2);
        setClipToPadding(true);
        LinearLayout linearLayout = new LinearLayout(context);
        this.chipContainer = linearLayout;
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        LayoutTransition layoutIn = new LayoutTransition();
        layoutIn.setAnimateParentHierarchy(false);
        layoutIn.disableTransitionType(2);
        layoutIn.disableTransitionType(3);
        layoutIn.disableTransitionType(1);
        layoutIn.setDuration(0, 220);
        layoutIn.setInterpolator(0, new DecelerateInterpolator());
        linearLayout.setLayoutTransition(layoutIn);
        addView(linearLayout, new FrameLayout.LayoutParams(-2, -1));
        DirectorySearchEditText meetAction = new DirectorySearchEditText(this, context);
        this.searchInput = meetAction;
        meetAction.setId(2131362117);
        meetAction.setSingleLine(true);
        meetAction.setInputType(1);
        meetAction.setImeOptions(3);
        meetAction.setGravity(16);
        meetAction.setBackgroundColor(0);
        meetAction.setHint(2131820909);
        meetAction.setTextColor(ContextCompat.getColor(context, 2131099767));
        meetAction.setHintTextColor(ContextCompat.getColor(context, 2131099765));
        meetAction.setTextSize(16.0f);
        meetAction.setPadding(dpToPx(context, 8), 0, dpToPx(context, 10), 0);
        updateSearchHint();
        linearLayout.addView(meetAction, new LinearLayout.LayoutParams(dpToPx(context, 132), -1));
        meetAction.addTextChangedListener(new EditTextWatcher(3, this));
        meetAction.setOnFocusChangeListener(new SearchFocusListener(this));
        this.gestureDetector = new GestureDetector(context, new ChipGestureListener(0, this));
    }

    // Backspace in an empty query: the first press marks the last chip, the second one removes it.
    public static boolean handleBackspace(DirectorySelectionSearchView view) {
        boolean handled = false;
        if (view.interactionEnabled) {
            DirectorySearchEditText input = view.searchInput;
            if (input.length() == 0 && input.getSelectionStart() <= 0 && !view.selectedItems.isEmpty()) {
                ProfileSnapshot last = (ProfileSnapshot) view.selectedItems.get(view.selectedItems.size() - 1);
                SelectableAvatarView chip = (SelectableAvatarView) view.chipViews.get(last.userId);
                if (chip != null) {
                    String id = last.userId;
                    if (!view.removingIds.contains(id)) {
                        input.performHapticFeedback(3);
                        if (id.equals(view.pendingRemovalId)) {
                            view.pendingRemovalId = null;
                            ItemCallback actions = view.actionListener;
                            if (actions != null) {
                                actions.onItemSelected(last);
                            }
                            if (view.selectedIds.contains(id) && !view.removingIds.contains(id)) {
                                SelectableAvatarView.setSelectedState(chip, false);
                            }
                        } else {
                            view.clearPendingRemoval();
                            view.pendingRemovalId = id;
                            SelectableAvatarView.setSelectedState(chip, true);
                        }
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    public static int dpToPx(Context context, int i) {
        return Math.round(((float) i) * context.getResources().getDisplayMetrics().density);
    }

    private void setLayoutParamsForContent(boolean z) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(z ? -2 : -1, -1);
        this.chipContainer.setLayoutParams(layoutParams);
    }

    public final void cancelAnimation() {
        Animator obj = this.animator;
        this.animator = null;
        if (obj != null) {
            obj.cancel();
        }
    }

    public final void clearPendingRemoval() {
        String date = this.pendingRemovalId;
        this.pendingRemovalId = null;
        if (date != null && !this.removingIds.contains(date)) {
            SelectableAvatarView slideableText = (SelectableAvatarView) this.chipViews.get(date);
            if (slideableText != null) {
                SelectableAvatarView.setSelectedState(slideableText, false);
            }
        }
    }

    public final boolean clearQuery() {
        DirectorySearchEditText meetAction = this.searchInput;
        if (meetAction.getText().length() == 0) {
            return false;
        }
        meetAction.setText("");
        return true;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        this.gestureDetector.onTouchEvent(motionEvent);
        return super.dispatchTouchEvent(motionEvent);
    }

    public final void loadVisibleAvatars() {
        int scrollX = getScrollX();
        int width = getWidth() + scrollX;
        for (SelectableAvatarView message : (Collection<SelectableAvatarView>) this.chipViews.values()) {
            if (message.getRight() > scrollX && message.getLeft() < width) {
                ProfileSnapshot contact = message.item;
                if (contact != null && !message.selected) {
                    message.selected = true;
                    message.avatar.setAvatar(contact.nickname, contact.avatarUrl);
                }
            }
        }
    }

    public final void updateItems(List list) {
        if (!this.selectedPeopleVisible) {
            list = Collections.emptyList();
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            linkedHashSet.add(((ProfileSnapshot) it.next()).userId);
        }
        if (!linkedHashSet.equals(this.selectedIds)) {
            clearPendingRemoval();
        }
        this.selectedIds.clear();
        this.selectedIds.addAll(linkedHashSet);
        this.selectedItems = new ArrayList(list);
        for (Map.Entry entry : (List<Map.Entry>) new ArrayList(this.chipViews.entrySet())) {
            if (!linkedHashSet.contains(entry.getKey())) {
                String key = (String) entry.getKey();
                SelectableAvatarView slideableText = (SelectableAvatarView) entry.getValue();
                if (this.removingIds.add(key)) {
                    this.disabledIds.remove(key);
                    slideableText.animate().cancel();
                    slideableText.setEnabled(false);
                    slideableText.animate().alpha(0.0f).setDuration(160).setInterpolator(new DecelerateInterpolator()).withEndAction(new RemovalEndAction(this, key, slideableText, 1)).start();
                }
            }
        }
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            ProfileSnapshot contact = (ProfileSnapshot) it2.next();
            SelectableAvatarView message = (SelectableAvatarView) this.chipViews.get(contact.userId);
            if (message == null) {
                Context context = getContext();
                message = new SelectableAvatarView(this, getContext());
                message.setAlpha(0.0f);
                this.chipViews.put(contact.userId, message);
                this.disabledIds.add(contact.userId);
                LinearLayout linearLayout = this.chipContainer;
                linearLayout.addView(message, linearLayout.indexOfChild(this.searchInput), new LinearLayout.LayoutParams(dpToPx(context, 50), -1));
                post(new SearchViewAction(this, 3));
                SearchViewAction searchViewAction = this.scrollRunnable;
                removeCallbacks(searchViewAction);
                postDelayed(searchViewAction, 252);
            } else if (this.removingIds.remove(contact.userId)) {
                message.animate().cancel();
                message.animate().alpha(1.0f).setDuration(160).start();
            }
            if (!contact.equals(message.item)) {
                message.item = contact;
                if ("\u0000everyone".equals(contact.userId)) {
                    message.selected = true;
                    message.avatar.setPlaceholder(ContextCompat.getColor(message.getContext(), 2131099791), contact.nickname);
                } else {
                    message.selected = false;
                    message.avatar.setAvatar(contact.nickname, null);
                }
                message.setContentDescription("取消选择" + contact.nickname);
            }
            message.setEnabled(this.interactionEnabled && !this.disabledIds.contains(contact.userId) && !this.removingIds.contains(contact.userId));
        }
        updateSearchHint();
        post(new SearchViewAction(this, 2));
    }

    public String getPendingRemovalIdForTest() {
        return this.pendingRemovalId;
    }

    public int getRenderedAvatarCountForTest() {
        return this.chipViews.size();
    }

    public EditText getSearchInput() {
        return this.searchInput;
    }

    public int getSearchWidthForTest() {
        return this.searchInput.getLayoutParams().width;
    }

    public final void updateSearchHint() {
        DirectorySearchEditText meetAction = this.searchInput;
        int i = 0;
        if (this.chipViews.isEmpty()) {
            i = 2131231016;
        }
        meetAction.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
        meetAction.setCompoundDrawablePadding(this.chipViews.isEmpty() ? dpToPx(getContext(), 8) : 0);
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(this.scrollRunnable);
        cancelAnimation();
        ResultsPreDrawListener remappingPreDrawListener = this.preDrawListener;
        this.preDrawListener = null;
        ViewTreeObserver vto = getViewTreeObserver();
        if (remappingPreDrawListener != null && vto.isAlive()) {
            vto.removeOnPreDrawListener(remappingPreDrawListener);
        }
        this.savedState = null;
        for (ObjectAnimator animator2 : (List<ObjectAnimator>) new ArrayList(this.animators.values())) {
            animator2.cancel();
        }
        this.animators.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == 0) {
            cancelAnimation();
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public final void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
        loadVisibleAvatars();
    }

    @Override
    public final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (i != i3) {
            post(new SearchViewAction(this, 0));
        }
    }

    public void setActions(ItemCallback groupMemberActions) {
        this.actionListener = groupMemberActions;
    }

    public void setInteractionEnabled(boolean z) {
        this.interactionEnabled = z;
        this.searchInput.setEnabled(z);
        for (Map.Entry entry : (Set<Map.Entry>) this.chipViews.entrySet()) {
            ((SelectableAvatarView) entry.getValue()).setEnabled(z && !this.disabledIds.contains(entry.getKey()) && !this.removingIds.contains(entry.getKey()));
        }
        if (!z) {
            clearPendingRemoval();
        }
        setAlpha(z ? 1.0f : 0.72f);
    }

    public void setSelectedPeopleVisible(boolean z) {
        if (this.selectedPeopleVisible != z) {
            this.selectedPeopleVisible = z;
            if (!z) {
                updateItems(new ArrayList());
            }
            DirectorySearchEditText meetAction = this.searchInput;
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) meetAction.getLayoutParams();
            layoutParams.width = z ? dpToPx(getContext(), 132) : 0;
            layoutParams.weight = z ? 0.0f : 1.0f;
            meetAction.setLayoutParams(layoutParams);
            setLayoutParamsForContent(z);
        }
    }
}
