/*
 * One RecyclerView adapter serves three screens, chosen by the constructor. Kind 0 shows a capped
 * set of group member tiles plus up to two action tiles, kind 1 lists group members with presence
 * and a role badge, and kind 2 shows search result rows, section headers and query rows with a
 * remove button. Every layout is built in code, and kind switches getItemViewType,
 * onCreateViewHolder and onBindViewHolder together, so a new kind needs a case in each. Contents
 * are replaced whole by setItemsLimited or through updateItems with a DiffUtil pass, while static
 * helpers build rows, sections and match highlighting.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;
import com.melnobex.sdk.ui.AvatarView;

import app.chat2.GroupMember;
import app.chat2.MemberRole;
import app.chat2.Presence;
import app.chat2.SyncRequestKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class SearchResultAdapter extends RecyclerView.Adapter {
    /**
     * Element type depends on kind: ActionKey for kind 0, GroupMember for kind 1 and GroupStateKey
     * for kind 2. The bind methods cast to these types, so mixing them fails there.
     */
    public List items;
    /**
     * Fixed by the constructor used: 0 with GroupInfoFragment, 1 with GroupChatFragment, 2 with
     * SearchFragment.
     */
    public final int kind;
    /**
     * Stored as a plain Fragment and cast back to the concrete fragment type when creating and
     * binding holders, so it must match kind.
     */
    public final Fragment listener;

    /**
     * Only the search kind turns on stable ids, matching the getItemId branch that hashes each
     * row's string for kind 2.
     */
    public SearchResultAdapter(SearchFragment searchFragment) {
        this.kind = 2;
        this.items = Collections.emptyList();
        this.listener = searchFragment;
        setHasStableIds(true);
    }

    public SearchResultAdapter(GroupInfoFragment listener) {
        this.kind = 0;
        this.items = Collections.emptyList();
        this.listener = listener;
    }

    public SearchResultAdapter(GroupChatFragment listener) {
        this.kind = 1;
        this.items = Collections.emptyList();
        this.listener = listener;
    }

    /**
     * Rounds dp times the display density, so 16dp at density 2.75 gives 44px. dipToPx and
     * dpToPixel compute exactly the same value.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dipToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dpToPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the vertical column shared by both kind-0 tile types. Gravity 49 is top plus
     * horizontal center, the width matches the parent and the height wraps content, and
     * background, state animator, foreground and default focus highlight are all cleared.
     */
    public static LinearLayout createHeaderLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        layout.setGravity(49);
        layout.setPadding(dipToPx(context, 4), dipToPx(context, 2), dipToPx(context, 4), dipToPx(context, 8));
        layout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        layout.setBackground(null);
        layout.setStateListAnimator(null);
        // setForeground on a plain view exists from API 23 and setDefaultFocusHighlightEnabled
        // from API 26, so each call is guarded by the SDK level.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 23) {
            layout.setForeground(null);
        }
        if (sdkInt >= 26) {
            layout.setDefaultFocusHighlightEnabled(false);
        }
        return layout;
    }

    /**
     * Appends one section of search rows: a header carrying titleRes and flag, then one result row
     * per item. An empty results list adds nothing, not even the header, so empty sections never
     * show.
     */
    public static void addSection(ArrayList rows, String section, String query, int titleRes, List results, boolean flag) {
        if (results.isEmpty()) {
            return;
        }
        // Keys are prefixed by role and section. Section "people" gives "header:people", and an
        // item with userId 7 gives "result:people:7", so the same user found in two sections still
        // gets distinct keys.
        rows.add(new GroupStateKey(1, "header:".concat(section), query, titleRes, flag, null, null));
        // results must hold SyncRequestKey instances, because each element is cast as it is read.
        for (SyncRequestKey item : (List<SyncRequestKey>) results) {
            rows.add(new GroupStateKey(2, "result:" + section + ":" + item.userId, query, 0, false, item, null));
        }
    }

    // Colors every case-insensitive occurrence of query inside text.
    public static CharSequence highlightMatches(Context context, String text, String query) {
        // When nothing matches, which includes an empty query, the original String comes back and
        // no SpannableString is allocated.
        int index = indexOfIgnoreCase(0, text, query);
        if (index < 0) {
            return text;
        }
        SpannableString spannableString = new SpannableString(text);
        // The color is resolved once, but a new span object is made for each match, because
        // setting one span object again only moves it.
        int color = ContextCompat.getColor(context, 2131099791);
        // Each search resumes right after the previous match, so matches never overlap. "banana"
        // with query "an" finds 1, then 3, then stops at 5 where fewer than two characters remain,
        // giving spans [1,3) and [3,5).
        for (; index >= 0; index = indexOfIgnoreCase(query.length() + index, text, query)) {
            // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge does not extend
            // the highlight.
            spannableString.setSpan(new ForegroundColorSpan(color), index, query.length() + index, 33);
        }
        return spannableString;
    }

    // Case-insensitive search for query in text, starting at index start.
    public static int indexOfIgnoreCase(int start, String text, String query) {
        // An empty query or one longer than text returns -1 at once. Otherwise each window from
        // start up to text.length() - query.length() is compared with regionMatches ignoring case,
        // and the first hit is returned, so "Hello" with "LL" from 0 checks 0 to 3 and returns 2.
        if (!query.isEmpty() && query.length() <= text.length()) {
            for (; start <= text.length() - query.length(); start++) {
                if (text.regionMatches(true, start, query, 0, query.length())) {
                    return start;
                }
            }
        }
        return -1;
    }

    /**
     * Builds the search result row: a FrameLayout at least 60dp tall holding a horizontal row with
     * a 44dp avatar, a weighted name and subtitle column and a 15dp trailing icon, plus a 1px
     * divider pinned to the bottom. The three content views are stored in the root's tag as an
     * AvatarNameHolder.
     */
    public static FrameLayout createRowLayout(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setMinimumHeight(dpToPx(context, 60));
        frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(0);
        rowLayout.setGravity(16);
        rowLayout.setPadding(dpToPx(context, 16), dpToPx(context, 8), dpToPx(context, 16), dpToPx(context, 8));
        frameLayout.addView(rowLayout, new FrameLayout.LayoutParams(-1, -1));
        AvatarView avatarView = new AvatarView(context, null);
        rowLayout.addView(avatarView, new LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44)));
        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(1);
        // Width 0 with weight 1 gives the text column whatever space the avatar and icon leave, so
        // long names ellipsize instead of pushing the icon out.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        textLayoutParams.leftMargin = dpToPx(context, 12);
        rowLayout.addView(textLayout, textLayoutParams);
        TextView nameText = new TextView(context);
        nameText.setSingleLine(true);
        TextUtils.TruncateAt truncateAt = TextUtils.TruncateAt.END;
        nameText.setEllipsize(truncateAt);
        nameText.setTextColor(ContextCompat.getColor(context, 2131099767));
        // Unit 2 is sp, so the name follows the user's font size setting.
        nameText.setTextSize(2, 16.0f);
        nameText.setTypeface(Typeface.DEFAULT, 0);
        textLayout.addView(nameText, new LinearLayout.LayoutParams(-1, -2));
        TextView subtitleText = new TextView(context);
        subtitleText.setSingleLine(true);
        subtitleText.setEllipsize(truncateAt);
        subtitleText.setTextColor(ContextCompat.getColor(context, 2131099768));
        subtitleText.setTextSize(2, 13.0f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = dpToPx(context, 3);
        textLayout.addView(subtitleText, subtitleParams);
        ImageView arrowView = new ImageView(context);
        arrowView.setImageResource(2131230967);
        // Importance 2 hides the trailing icon from accessibility services.
        arrowView.setImportantForAccessibility(2);
        rowLayout.addView(arrowView, new LinearLayout.LayoutParams(dpToPx(context, 15), dpToPx(context, 15)));
        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(-1, 1, 80);
        // 72dp is the 16dp padding plus the 44dp avatar plus the 12dp text margin, so the divider
        // starts under the text rather than under the avatar.
        dividerParams.leftMargin = dpToPx(context, 72);
        frameLayout.addView(divider, dividerParams);
        // Ripple, click and focus go on the outer frame, so the whole row, divider strip included,
        // reacts and can take focus.
        ViewUtils.setRippleBackground(frameLayout, false);
        frameLayout.setClickable(true);
        frameLayout.setFocusable(true);
        frameLayout.setTag(new AvatarNameHolder(avatarView, nameText, subtitleText));
        return frameLayout;
    }

    /**
     * Rebuilds the kind-0 list with members first, then the optional action tiles as type 1 and
     * then type 2, never more than 15 rows in total. Each enabled action takes a member slot: 20
     * members with both actions gives min(20, 13) = 13 members plus 2 tiles, while 3 members with
     * one action gives 4 rows.
     */
    public void setItemsLimited(List members, boolean withFirstAction, boolean withSecondAction) {
        int min = Math.min(members.size(), 15 - ((withSecondAction ? 1 : 0) + (withFirstAction ? 1 : 0)));
        ArrayList arrayList = new ArrayList(15);
        for (int i = 0; i < min; i++) {
            arrayList.add(new ActionKey(0, (GroupMember) members.get(i)));
        }
        if (withFirstAction) {
            arrayList.add(new ActionKey(1, (GroupMember) null));
        }
        if (withSecondAction) {
            arrayList.add(new ActionKey(2, (GroupMember) null));
        }
        // List.equals compares elements pairwise, so an unchanged result skips the refresh
        // entirely.
        if (this.items.equals(arrayList)) {
            return;
        }
        this.items = Collections.unmodifiableList(arrayList);
        // A full refresh rebinds every row and drops item animations; no diff is computed on this
        // path.
        notifyDataSetChanged();
    }

    /**
     * The diff is computed against the old list before the swap. The field must hold the new list
     * before dispatchUpdatesTo, because RecyclerView can read counts and bind positions from those
     * callbacks. newItems is wrapped, not copied, so the caller must not change it afterwards.
     */
    public void updateItems(List newItems) {
        List oldItems = this.items;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(oldItems, newItems, 1));
        this.items = Collections.unmodifiableList(newItems);
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public final int getItemCount() {
        // Every kind counts rows the same way; the switch only mirrors the other per-kind methods.
        switch (this.kind) {
            case 0:
                return this.items.size();
            case 1:
                return this.items.size();
            default:
                return this.items.size();
        }
    }

    @Override
    public long getItemId(int position) {
        switch (this.kind) {
            case 2:
                // Stable id computed as a string hash of the row's id
                String id = ((GroupStateKey) this.items.get(position)).selfIconUrl;
                // The hash is seeded with 1125899906842597 and wraps silently on long overflow.
                // Equal strings always give equal ids, and an empty string yields the seed. For
                // "a" the result is 1125899906842597 * 31 + 97 = 34902897112120604.
                long hash = 1125899906842597L;
                for (int index = 0; index < id.length(); index++) {
                    hash = (hash * 31) + id.charAt(index);
                }
                return hash;
            default:
                // Kinds 0 and 1 do not enable stable ids, so RecyclerView's default NO_ID is
                // returned for them.
                return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Kind 0 maps member rows (type 0) to view type 0 and both action tiles to view type 1.
        // Kind 2 reads the view type stored on each row, and kind 1 falls to the single default
        // type 0.
        switch (this.kind) {
            case 0:
                return ((ActionKey) this.items.get(position)).type == 0 ? 0 : 1;
            case 2:
                return ((GroupStateKey) this.items.get(position)).selfIconState;
            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (this.kind) {
            case 0: {
                // Holders for view type 0 have an avatar and a label but no icon, and those for
                // view type 1 have only an icon. The null checks below pick what the holder can
                // show.
                ContactViewHolder2 contactViewHolder = (ContactViewHolder2) holder;
                ActionKey actionKey = (ActionKey) this.items.get(position);
                contactViewHolder.item = actionKey;
                int type = actionKey.type;
                View itemView = contactViewHolder.itemView;
                // Type 1 gets one image and description, and any other non-zero type gets the
                // other. The description goes on the row because the icon itself is hidden from
                // accessibility.
                if (type != 0) {
                    ImageView icon = contactViewHolder.icon;
                    if (icon != null && type == 1) {
                        icon.setImageResource(2131231003);
                        itemView.setContentDescription(itemView.getContext().getString(2131821084));
                        return;
                    } else if (icon != null) {
                        icon.setImageResource(2131230994);
                        itemView.setContentDescription(itemView.getContext().getString(2131821113));
                        return;
                    } else {
                        return;
                    }
                } else if (contactViewHolder.avatar == null || contactViewHolder.label == null) {
                    ImageView icon = contactViewHolder.icon;
                    if (icon != null && type == 1) {
                        icon.setImageResource(2131231003);
                        itemView.setContentDescription(itemView.getContext().getString(2131821084));
                        return;
                    } else if (icon != null) {
                        icon.setImageResource(2131230994);
                        itemView.setContentDescription(itemView.getContext().getString(2131821113));
                        return;
                    } else {
                        return;
                    }
                } else {
                    // The display name feeds the avatar, together with member.user.avatar, as well
                    // as the label and the row's description.
                    GroupMember member = actionKey.user;
                    String displayName = member.displayName;
                    contactViewHolder.avatar.setAvatar(displayName, member.user.avatar);
                    contactViewHolder.label.setText(displayName);
                    itemView.setContentDescription(displayName);
                    return;
                }
            }
            case 1: {
                MemberViewHolder2 memberViewHolder = (MemberViewHolder2) holder;
                GroupMember member = (GroupMember) this.items.get(position);
                memberViewHolder.boundItem = member;
                String displayName = member.displayName;
                memberViewHolder.avatar.setAvatar(displayName, member.user.avatar);
                memberViewHolder.title.setText(displayName);
                TextView subtitle = memberViewHolder.subtitle;
                Presence presence = member.presence;
                // With no presence the subtitle is GONE (8), so the title stands alone; otherwise
                // the online flag picks one of two strings and the subtitle is made VISIBLE (0).
                if (presence == null) {
                    subtitle.setVisibility(8);
                } else {
                    subtitle.setText(presence.online ? 2131821156 : 2131821155);
                    subtitle.setVisibility(0);
                }
                MemberRole ownerRole = MemberRole.OWNER;
                TextView badge = memberViewHolder.badge;
                MemberRole role = member.role;
                // Owner and admin badges get their own widths of 40dp and 48dp. Layout params are
                // reassigned only when the width differs, which avoids a layout request on every
                // rebind of a recycled row. Other roles hide the badge with GONE, and the weighted
                // text column grows into its space.
                if (role == ownerRole) {
                    badge.setText(2131821107);
                    ViewGroup.LayoutParams layoutParams = badge.getLayoutParams();
                    int width = dpToPixel(badge.getContext(), 40);
                    if (layoutParams.width != width) {
                        layoutParams.width = width;
                        badge.setLayoutParams(layoutParams);
                    }
                    badge.setVisibility(0);
                } else if (role == MemberRole.ADMIN) {
                    badge.setText(2131821079);
                    ViewGroup.LayoutParams layoutParams = badge.getLayoutParams();
                    int width = dpToPixel(badge.getContext(), 48);
                    if (layoutParams.width != width) {
                        layoutParams.width = width;
                        badge.setLayoutParams(layoutParams);
                    }
                    badge.setVisibility(0);
                } else {
                    badge.setVisibility(8);
                }
                memberViewHolder.itemView.setContentDescription(displayName);
                return;
            }
            default: {
                // Kind 2 dispatches on the holder class that onCreateViewHolder built for this
                // row's view type.
                GroupStateKey row = (GroupStateKey) this.items.get(position);
                if (holder instanceof SimpleViewHolder) {
                    TextView headerText = (TextView) ((SimpleViewHolder) holder).itemView;
                    // groupMemberCount is used as a string resource id. When hasMoreMembers is
                    // set, that string is inserted into a second, formatted resource.
                    boolean flag = row.hasMoreMembers;
                    int count = row.groupMemberCount;
                    if (flag) {
                        headerText.setText(headerText.getContext().getString(2131821273, headerText.getContext().getString(count)));
                        return;
                    } else {
                        headerText.setText(count);
                        return;
                    }
                } else if (holder instanceof TextViewHolder) {
                    ((TextViewHolder) holder).titleView.setOnClickListener(new SearchClickListener((SearchFragment) this.listener, 4));
                    return;
                } else if (holder instanceof TagViewHolder) {
                    TagViewHolder tagViewHolder = (TagViewHolder) holder;
                    SearchFragment searchFragment = (SearchFragment) this.listener;
                    String recentQuery = row.groupVersion;
                    // A row without groupVersion fails here with a NullPointerException naming
                    // "recentQuery".
                    Objects.requireNonNull(recentQuery, "recentQuery");
                    View itemView = tagViewHolder.itemView;
                    Context context = itemView.getContext();
                    AvatarViewTags avatarViewTags = tagViewHolder.tags;
                    avatarViewTags.title.setText(recentQuery);
                    // The remove button's description embeds the query, so each remove button is
                    // announced with its own entry.
                    String description = context.getString(2131821284, recentQuery);
                    View removeView = avatarViewTags.avatar;
                    removeView.setContentDescription(description);
                    // A tap on the row and a tap on the remove view use TagClickListener modes 0
                    // and 1 with the same query.
                    itemView.setOnClickListener(new TagClickListener(searchFragment, recentQuery, 0));
                    removeView.setOnClickListener(new TagClickListener(searchFragment, recentQuery, 1));
                    return;
                } else {
                    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                    SearchFragment searchFragment = (SearchFragment) this.listener;
                    // A result row must carry profileState; otherwise a NullPointerException
                    // naming "item" is thrown.
                    SyncRequestKey item = (SyncRequestKey) Objects.requireNonNull(row.profileState, "item");
                    View itemView = itemViewHolder.itemView;
                    Context context = itemView.getContext();
                    AvatarNameHolder avatarNameHolder = itemViewHolder.holder;
                    AvatarView avatarView = avatarNameHolder.avatar;
                    String token = item.avatarUrl;
                    String sessionId = item.name;
                    avatarView.setAvatar(sessionId, token);
                    // Name and subtitle are both highlighted against groupAlias, the query stored
                    // with the row.
                    String query = row.groupAlias;
                    CharSequence highlightedName = SearchResultAdapter.highlightMatches(context, sessionId, query);
                    avatarNameHolder.nameText.setText(highlightedName);
                    // Types 1, 2 and 3 each wrap the subtitle in their own string, and type 4
                    // keeps it raw. Any other type picks between two strings by whether
                    // conversationType is 2. Highlighting runs after formatting, so matches inside
                    // the template text are colored too.
                    int category = item.type;
                    String subtitle = item.subtitle;
                    if (category != 1) {
                        if (category != 2) {
                            if (category != 3) {
                                if (category != 4) {
                                    subtitle = context.getString(item.conversationType == 2 ? 2131821275 : 2131821276, subtitle);
                                }
                            } else {
                                subtitle = context.getString(2131821277, subtitle);
                            }
                        } else {
                            subtitle = context.getString(2131821254, subtitle);
                        }
                    } else {
                        subtitle = context.getString(2131821278, subtitle);
                    }
                    CharSequence highlightedSubtitle = SearchResultAdapter.highlightMatches(context, subtitle, query);
                    avatarNameHolder.subtitleText.setText(highlightedSubtitle);
                    // Action 13 hands the SyncRequestKey item itself to the search fragment.
                    itemView.setOnClickListener(new ActionClickListener(searchFragment, 13, item));
                    return;
                }
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The fragment is cast per kind below, so the constructor used must match the kind being
        // built.
        Fragment fragment = this.listener;
        RecyclerView.ViewHolder viewHolder;
        switch (this.kind) {
            case 0: {
                // Kind 0, view type 0: an avatar above a centered single-line label, both sized
                // from dimension resources. The label uses unit 0 (px) because getDimension
                // already returns pixels.
                if (viewType == 0) {
                    Context context = parent.getContext();
                    LinearLayout layout = createHeaderLayout(context);
                    AvatarView avatarView = new AvatarView(context, null);
                    int size = context.getResources().getDimensionPixelSize(2131165388);
                    layout.addView(avatarView, new LinearLayout.LayoutParams(size, size));
                    TextView label = new TextView(context);
                    label.setGravity(17);
                    label.setSingleLine(true);
                    label.setIncludeFontPadding(false);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    label.setTextColor(ContextCompat.getColor(context, 2131099788));
                    label.setTextSize(0, context.getResources().getDimension(2131165389));
                    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
                    labelParams.topMargin = dipToPx(context, 6);
                    layout.addView(label, labelParams);
                    // The holder's constructor slots are avatar, icon and label; member tiles get
                    // no icon.
                    viewHolder = new ContactViewHolder2(layout, avatarView, null, label, (GroupInfoFragment) fragment);
                    return viewHolder;
                }
                // Any other kind-0 view type gets an icon-only tile: the image fills the same
                // square as the avatar over a background drawable, and it is hidden from
                // accessibility because the bind step describes the row instead.
                Context context = parent.getContext();
                LinearLayout layout = createHeaderLayout(context);
                ImageView icon = new ImageView(context);
                int size = context.getResources().getDimensionPixelSize(2131165388);
                icon.setBackgroundResource(2131230993);
                icon.setScaleType(ImageView.ScaleType.FIT_XY);
                icon.setImportantForAccessibility(2);
                layout.addView(icon, new LinearLayout.LayoutParams(size, size));
                viewHolder = new ContactViewHolder2(layout, null, icon, null, (GroupInfoFragment) fragment);
                break;
            }
            case 1: {
                Context context = parent.getContext();
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(0);
                rowLayout.setGravity(16);
                rowLayout.setPadding(dpToPixel(context, 16), dpToPixel(context, 8), dpToPixel(context, 16), dpToPixel(context, 8));
                ViewUtils.setRippleBackground(rowLayout, false);
                // Kind 1 rows have a fixed height of 64dp with the text column centered
                // vertically. The badge starts at 48 by 22dp, and the bind step narrows it for
                // owners.
                rowLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPixel(context, 64)));
                AvatarView avatarView = new AvatarView(context, null);
                rowLayout.addView(avatarView, new LinearLayout.LayoutParams(dpToPixel(context, 44), dpToPixel(context, 44)));
                LinearLayout textLayout = new LinearLayout(context);
                textLayout.setOrientation(1);
                textLayout.setGravity(16);
                TextView titleText = new TextView(context);
                titleText.setSingleLine(true);
                titleText.setEllipsize(TextUtils.TruncateAt.END);
                titleText.setTextColor(ContextCompat.getColor(context, 2131099767));
                // setTextSize without a unit uses sp.
                titleText.setTextSize(16.0f);
                textLayout.addView(titleText, new LinearLayout.LayoutParams(-1, -2));
                TextView subtitleText = new TextView(context);
                subtitleText.setSingleLine(true);
                subtitleText.setTextColor(ContextCompat.getColor(context, 2131099768));
                subtitleText.setTextSize(12.0f);
                textLayout.addView(subtitleText, new LinearLayout.LayoutParams(-1, -2));
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                textLayoutParams.leftMargin = dpToPixel(context, 12);
                rowLayout.addView(textLayout, textLayoutParams);
                TextView badgeText = new TextView(context);
                badgeText.setGravity(17);
                badgeText.setTextColor(ContextCompat.getColor(context, 2131099791));
                badgeText.setTextSize(11.0f);
                // The badge gets a pill background with a 10dp corner radius.
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(ContextCompat.getColor(context, 2131099793));
                gradientDrawable.setCornerRadius(dpToPixel(context, 10));
                badgeText.setBackground(gradientDrawable);
                rowLayout.addView(badgeText, new LinearLayout.LayoutParams(dpToPixel(context, 48), dpToPixel(context, 22)));
                viewHolder = new MemberViewHolder2(rowLayout, avatarView, titleText, subtitleText, badgeText, (GroupChatFragment) fragment);
                break;
            }
            default: {
                // Kind 2, view type 1: a 36dp header line of 13sp text with 16dp side padding.
                if (viewType == 1) {
                    Context context = parent.getContext();
                    TextView headerText = new TextView(context);
                    headerText.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPx(context, 36)));
                    headerText.setGravity(16);
                    headerText.setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
                    headerText.setTextColor(ContextCompat.getColor(context, 2131099768));
                    headerText.setTextSize(2, 13.0f);
                    viewHolder = new SimpleViewHolder(headerText);
                    break;
                } else if (viewType == 3) {
                    Context context = parent.getContext();
                    LinearLayout layout = new LinearLayout(context);
                    layout.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPx(context, 44)));
                    layout.setGravity(16);
                    layout.setOrientation(0);
                    layout.setPadding(dpToPx(context, 16), 0, dpToPx(context, 4), 0);
                    TextView titleText = new TextView(context);
                    titleText.setText(2131821283);
                    titleText.setTextColor(ContextCompat.getColor(context, 2131099768));
                    titleText.setTextSize(2, 13.0f);
                    layout.addView(titleText, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    titleText.setGravity(16);
                    TextView clearText = new TextView(context);
                    clearText.setText(2131821260);
                    clearText.setTextColor(ContextCompat.getColor(context, 2131099768));
                    clearText.setTextSize(2, 13.0f);
                    clearText.setGravity(17);
                    clearText.setClickable(true);
                    clearText.setFocusable(true);
                    clearText.setContentDescription(context.getString(2131821261));
                    clearText.setBackgroundResource(2131230968);
                    layout.addView(clearText, new LinearLayout.LayoutParams(dpToPx(context, 64), -1));
                    layout.setTag(clearText);
                    viewHolder = new TextViewHolder(layout);
                    break;
                } else if (viewType == 4) {
                    // View type 4: a 54dp query row. The remove icon has 14dp padding inside a
                    // 48dp square, leaving 20dp for the image while keeping a 48dp touch area.
                    Context context = parent.getContext();
                    FrameLayout frameLayout = new FrameLayout(context);
                    frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPx(context, 54)));
                    LinearLayout rowLayout = new LinearLayout(context);
                    rowLayout.setGravity(16);
                    rowLayout.setOrientation(0);
                    rowLayout.setPadding(dpToPx(context, 16), 0, dpToPx(context, 4), 0);
                    frameLayout.addView(rowLayout, new FrameLayout.LayoutParams(-1, -1));
                    ImageView historyIcon = new ImageView(context);
                    historyIcon.setImageResource(2131231015);
                    historyIcon.setImportantForAccessibility(2);
                    rowLayout.addView(historyIcon, new LinearLayout.LayoutParams(dpToPx(context, 20), dpToPx(context, 20)));
                    TextView queryText = new TextView(context);
                    queryText.setSingleLine(true);
                    queryText.setEllipsize(TextUtils.TruncateAt.END);
                    queryText.setTextColor(ContextCompat.getColor(context, 2131099767));
                    queryText.setTextSize(2, 15.0f);
                    LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(0, -1, 1.0f);
                    queryParams.leftMargin = dpToPx(context, 12);
                    queryText.setGravity(16);
                    rowLayout.addView(queryText, queryParams);
                    ImageView removeIcon = new ImageView(context);
                    removeIcon.setImageResource(2131231017);
                    removeIcon.setPadding(dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 14), dpToPx(context, 14));
                    removeIcon.setClickable(true);
                    removeIcon.setFocusable(true);
                    removeIcon.setBackgroundResource(2131230968);
                    rowLayout.addView(removeIcon, new LinearLayout.LayoutParams(dpToPx(context, 48), dpToPx(context, 48)));
                    View divider = new View(context);
                    divider.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
                    FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(-1, 1, 80);
                    // 48dp is the 16dp padding plus the 20dp icon plus the 12dp text margin, so
                    // the divider lines up with the query text.
                    dividerParams.leftMargin = dpToPx(context, 48);
                    frameLayout.addView(divider, dividerParams);
                    ViewUtils.setRippleBackground(frameLayout, false);
                    frameLayout.setClickable(true);
                    frameLayout.setFocusable(true);
                    frameLayout.setTag(new AvatarViewTags(queryText, removeIcon));
                    viewHolder = new TagViewHolder(frameLayout);
                    break;
                } else {
                    // Every remaining view type, including search results, uses the shared
                    // createRowLayout row.
                    FrameLayout rowLayout = createRowLayout(parent.getContext());
                    viewHolder = new ItemViewHolder(rowLayout);
                    break;
                }
            }
        }
        return viewHolder;
    }
}
