/*
 * RecyclerView adapter that lists forward targets as rows built in code: avatar, single-line name,
 * a subtitle chosen by target type, and an optional check box. setItems replaces the list, the
 * check-box mode and the selected conversation ids together and animates the change through
 * DiffUtil. Item ids are hashed from each target's conversationId so rows keep their identity
 * across updates, and every row click is handed to the host, which must be both a Fragment and a
 * FileCallback.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chat2.ForwardTarget;
import app.chat2.ListUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;

import com.melnobex.sdk.ui.AvatarView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GroupMemberAdapter extends RecyclerView.Adapter {
    public final Fragment host;
    /**
     * Starts empty and is replaced only through setItems.
     */
    public List<ForwardTarget> ids = Collections.emptyList();
    /** Whether rows show their check box. */
    public boolean checkable;
    /**
     * Holds conversationIds, matched against each row's target when binding.
     */
    public Set<String> selectedIds = Collections.emptySet();
    /**
     * Stable ids tie rows to conversationIds across diffs; the cast throws ClassCastException
     * unless the callback is also a Fragment.
     */
    public GroupMemberAdapter(FileCallback callback) { host = (Fragment) callback; setHasStableIds(true); }
    @Override
    public int getItemCount() { return ids.size(); }
    @Override
    public long getItemId(int p) {
        String key = ids.get(p).conversationId;
        // Polynomial hash over the key's chars with seed 1125899906842597 and multiplier 31,
        // wrapping on overflow; an empty key returns the seed, and "a" gives seed*31 + 97.
        long h = 1125899906842597L;
        for (int i = 0; i < key.length(); i++) { h = h * 31L + key.charAt(i); }
        return h;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        FrameLayout row = new FrameLayout(c);
        row.setMinimumHeight(dp(c, 68));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height from content but at
        // least 68 dp.
        row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

        LinearLayout content = new LinearLayout(c);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        row.addView(content, new FrameLayout.LayoutParams(-1, -1));

        AvatarView avatar = new AvatarView(c, null);
        content.addView(avatar, new LinearLayout.LayoutParams(dp(c, 46), dp(c, 46)));

        LinearLayout textBox = new LinearLayout(c);
        textBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, -2, 1);
        textLp.leftMargin = dp(c, 12);
        content.addView(textBox, textLp);

        TextView title = new TextView(c);
        title.setSingleLine(true);
        title.setTextColor(ContextCompat.getColor(c, 2131099767));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        textBox.addView(title, new LinearLayout.LayoutParams(-1, -2));

        TextView subtitle = new TextView(c);
        subtitle.setTextColor(ContextCompat.getColor(c, 2131099768));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(-1, -2);
        subtitleLp.topMargin = dp(c, 3);
        textBox.addView(subtitle, subtitleLp);

        CheckBox checkBox = new CheckBox(c);
        // The box only shows state; taps go to the row's click listener instead.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setButtonDrawable(R.drawable.popo_forward_checkbox);
        content.addView(checkBox, new LinearLayout.LayoutParams(dp(c, 36), dp(c, 36)));

        View separator = new View(c);
        separator.setBackgroundColor(ContextCompat.getColor(c, 2131099760));
        FrameLayout.LayoutParams separatorLp = new FrameLayout.LayoutParams(
                -1, 1, Gravity.BOTTOM);
        // 74 dp = 16 dp padding + 46 dp avatar + 12 dp text margin, so the line starts under the
        // text rather than the avatar.
        separatorLp.leftMargin = dp(c, 74);
        row.addView(separator, separatorLp);

        ViewUtils.setRippleBackground(row, false);
        row.setClickable(true);
        row.setFocusable(true);

        // The child views ride on the row's tag, so they are in place before the holder is built.
        row.setTag(new ContactViews(avatar, title, subtitle, checkBox));
        return new ContactViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContactViewHolder row = (ContactViewHolder) holder;
        ContactViews t = row.views;
        ForwardTarget contact = ids.get(position);
        boolean show = checkable;
        Set<String> selected = selectedIds;
        t.avatar.setAvatar(contact.name, contact.avatar);
        t.title.setText(contact.name);
        // Type 2 targets get one subtitle string, every other type the other.
        int subtitle = contact.type == 2
                ? 2131820879
                : 2131820878;
        t.subtitle.setText(subtitle);
        t.checkBox.setVisibility(show ? View.VISIBLE : View.GONE);
        // Checked state is set even while the box is hidden.
        t.checkBox.setChecked(selected.contains(contact.conversationId));
        // A fresh listener on each bind ties the click to the target now at this position, so a
        // recycled row never reports its old target.
        View.OnClickListener clickListener = new ActionClickListener((FileCallback) host, contact);
        holder.itemView.setOnClickListener(clickListener);
    }

    public static int dp(Context c, int v) {
        // Rounds half up: with density 2.75, 46 dp gives 126.5 and so 127 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    public void setItems(List<ForwardTarget> added,
                  boolean nextMode,
                  Set<String> nextIds) {
        List<ForwardTarget> removed = ids;
        boolean prevCheckable = checkable;
        Set<String> prevSelected = selectedIds;
        // The diff must see the old list, mode and selection, so it is computed before any field
        // is replaced.
        DiffUtil.DiffResult d = DiffUtil.calculateDiff(new
                ContactDiffCallback(removed, added, prevCheckable, nextMode, prevSelected, nextIds));
        ids = ListUtils.unmodifiableCopy(added);
        // The selection is copied into a new HashSet, so later changes to nextIds do not reach the
        // adapter; a null set throws NullPointerException.
        checkable = nextMode; selectedIds = Collections.unmodifiableSet(new HashSet<>(nextIds));
        // Dispatched last, so rows rebound by the diff read the new data.
        d.dispatchUpdatesTo(this);
    }

}
