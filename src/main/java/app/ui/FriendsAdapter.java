/*
 * Feeds a RecyclerView through a ListAdapter in one of two modes fixed by the constructor: mode 0
 * shows a contacts list of ChatMessage rows that buildItems assembles from friends, and mode 1
 * shows FriendRow notice rows. Every callback switches on mode, so the row class read by getItem,
 * the views built in onCreateViewHolder and the listeners bound in onBindViewHolder must all
 * match. Rows are built in code, and the child views needed at bind time are kept as the row's
 * tag. Ids are hashed from row keys so they stay stable across submitted lists, and
 * onCurrentListChanged rebinds friend rows whose divider depends on their neighbours.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.chat2.ChatMember;
import app.chat2.ChatSdkDispatcher;
import app.chat2.SocialNotice;
import app.chat2.UserProfile;

import com.melnobex.sdk.ui.AvatarView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

public final class FriendsAdapter extends ListAdapter {
    /**
     * Holds the ChatSdkDispatcher in mode 0 or the NoticeListFragment in mode 1; bind casts it to
     * the type that matches mode, and each constructor sets the pair together.
     */
    public final Object actions;
    /**
     * 0 for the contacts list, 1 for the notice list; every switch treats any value other than 0
     * as the notice list.
     */
    public final int mode;

    /**
     * Contacts-list mode, paired with ACTIONS_CALLBACK; a null dispatcher is rejected here because
     * every tap listener bound in mode 0 receives it.
     */
    public FriendsAdapter(ChatSdkDispatcher actions) {
        super(ACTIONS_CALLBACK);
        this.mode = 0;
        Objects.requireNonNull(actions, "actions");
        this.actions = actions;
        // Stable ids let RecyclerView match rows across submissions by getItemId rather than by
        // position.
        setHasStableIds(true);
    }

    /**
     * Notice-list mode, paired with FRIENDS_CALLBACK; the fragment receives the footer and
     * notice-row taps.
     */
    public FriendsAdapter(NoticeListFragment actions) {
        super(FRIENDS_CALLBACK);
        this.mode = 1;
        this.actions = actions;
        setHasStableIds(true);
    }

    /**
     * Static, so all adapters in the same mode share one callback instance.
     */
    public static final DiffCallback2 ACTIONS_CALLBACK = new DiffCallback2(1);

    public static final DiffCallback2 FRIENDS_CALLBACK = new DiffCallback2(3);

    /**
     * Runs after each submitted list is applied, and only mode 0 reacts. A friend row's divider
     * depends on the rows that follow it, yet rows the diff reports as unchanged are not rebound.
     * So when the last friend row changes identity, both the old last friend and the new last
     * friend are rebound explicitly to recompute their dividers.
     */
    @Override
    public void onCurrentListChanged(List previousList, List currentList) {
        switch (this.mode) {
            case 0:
                // Both lists are searched the same way, from the end, for the last friend row.
                ChatMessage previousLast = findLastFriendRow(previousList);
                ChatMessage currentLast = findLastFriendRow(currentList);
                // Nothing to refresh when either list has no friend rows or the last friend keeps
                // its key; for example, a footer switching between loading and idle leaves the
                // last friend unchanged.
                if (previousLast == null || currentLast == null || previousLast.key.equals(currentLast.key)) {
                    return;
                }
                // The old last friend is located by key in the new list; if it is still present,
                // rows may now follow it, so its divider is recomputed.
                String key = previousLast.key;
                int i = 0;
                while (true) {
                    if (i >= currentList.size()) {
                        break;
                    } else if (key.equals(((ChatMessage) currentList.get(i)).key)) {
                        notifyItemChanged(i);
                        break;
                    } else {
                        i++;
                    }
                }
                // Then the new last friend is rebound, since its divider is hidden when only
                // footer rows follow; scanning from the end makes the first match the last friend.
                for (int index = currentList.size() - 1; index >= 0; index--) {
                    if (((ChatMessage) currentList.get(index)).type == 4) {
                        notifyItemChanged(index);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Builds each row's views in code. In mode 0 viewType equals ChatMessage.type: 1 is the
     * new-friends action, 2 the groups action, 3 an initial header, 4 a friend, 5 the empty-list
     * message, and any other value (the footer, type 6) a spinner-and-label row. In mode 1,
     * viewType 1 is a header, 3 the footer, and anything else a notice row.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (this.mode) {
            case 0:
                Context context = parent.getContext();
                if (viewType == 1) {
                    // The new-friends row wraps its horizontal content in a FrameLayout so a
                    // bottom divider can be layered over it.
                    FrameLayout frameLayout = new FrameLayout(context);
                    frameLayout.setMinimumHeight(dpToPx(context, 62));
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full list width, height from
                    // content but at least 62dp.
                    frameLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    LinearLayout createRow = createRow(context, 62);
                    createRow.setClipToPadding(false);
                    createRow.setPadding(dpToPx(context, 16), dpToPx(context, 9), dpToPx(context, 30), dpToPx(context, 9));
                    frameLayout.addView(createRow, new FrameLayout.LayoutParams(-1, -1));
                    // Icon and count badge share a FrameLayout with clipping turned off, so
                    // children are not cut at its edges.
                    FrameLayout frameLayout2 = new FrameLayout(context);
                    frameLayout2.setClipChildren(false);
                    frameLayout2.setClipToPadding(false);
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(2131230972);
                    imageView.setPadding(dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10));
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(ContextCompat.getColor(context, 2131099770));
                    int dpToPx = dpToPx(context, 44);
                    // The rounded background's radius comes from the AvatarView helper, computed
                    // for the 44dp square icon.
                    gradientDrawable.setCornerRadius(AvatarView.computeCornerRadius(context, dpToPx, dpToPx));
                    imageView.setBackground(gradientDrawable);
                    // The icon sits at top-start, 4dp down, inside the 52dp square container added
                    // to the row below.
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx, dpToPx, 8388659);
                    layoutParams.topMargin = dpToPx(context, 4);
                    frameLayout2.addView(imageView, layoutParams);
                    TextView textView = new TextView(context);
                    textView.setGravity(17);
                    textView.setMinWidth(dpToPx(context, 18));
                    textView.setPadding(dpToPx(context, 4), 0, dpToPx(context, 4), 0);
                    textView.setTextColor(ContextCompat.getColor(context, 2131099766));
                    // Unit 2 is scaled pixels, and style 1 makes the badge text bold.
                    textView.setTextSize(2, 10.0f);
                    textView.setTypeface(Typeface.DEFAULT, 1);
                    GradientDrawable gradientDrawable2 = new GradientDrawable();
                    gradientDrawable2.setColor(ContextCompat.getColor(context, 2131099772));
                    gradientDrawable2.setCornerRadius(dpToPx(context, 10));
                    textView.setBackground(gradientDrawable2);
                    frameLayout2.addView(textView, new FrameLayout.LayoutParams(-2, dpToPx(context, 18), 8388659));
                    // Layout changes of the badge are reported to a listener that is also given
                    // the icon view.
                    textView.addOnLayoutChangeListener(new AnchorLayoutListener(context, imageView, 0));
                    createRow.addView(frameLayout2, new LinearLayout.LayoutParams(dpToPx(context, 52), dpToPx(context, 52)));
                    TextView createBodyText = createBodyText(context);
                    createBodyText.setText(2131820791);
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams2.leftMargin = dpToPx(context, 4);
                    createRow.addView(createBodyText, layoutParams2);
                    View view = new View(context);
                    view.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
                    // A 1px line pinned to the bottom (gravity 80) and inset 72dp from the start
                    // serves as the row divider.
                    FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(-1, 1, 80);
                    layoutParams3.leftMargin = dpToPx(context, 72);
                    frameLayout.addView(view, layoutParams3);
                    // The badge TextView is stored as the tag; bind updates it through the
                    // holder's label on every bind.
                    frameLayout.setTag(textView);
                    ViewUtils.setRippleBackground(frameLayout, false);
                    frameLayout.setClickable(true);
                    frameLayout.setFocusable(true);
                    holder = new TextViewHolder3(frameLayout);
                } else if (viewType == 2) {
                    LinearLayout createRow2 = createRow(context, 62);
                    createRow2.setPadding(dpToPx(context, 16), dpToPx(context, 9), dpToPx(context, 30), dpToPx(context, 9));
                    ImageView imageView2 = new ImageView(context);
                    imageView2.setImageResource(2131230971);
                    imageView2.setPadding(dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10), dpToPx(context, 10));
                    GradientDrawable gradientDrawable3 = new GradientDrawable();
                    gradientDrawable3.setColor(ContextCompat.getColor(context, 2131099791));
                    int dpToPx2 = dpToPx(context, 44);
                    gradientDrawable3.setCornerRadius(AvatarView.computeCornerRadius(context, dpToPx2, dpToPx2));
                    imageView2.setBackground(gradientDrawable3);
                    // The groups row has no container or divider: the plain row itself is the list
                    // item.
                    createRow2.addView(imageView2, new LinearLayout.LayoutParams(dpToPx2, dpToPx2));
                    TextView createBodyText2 = createBodyText(context);
                    createBodyText2.setText(2131820790);
                    LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams4.leftMargin = dpToPx(context, 12);
                    createRow2.addView(createBodyText2, layoutParams4);
                    ViewUtils.setRippleBackground(createRow2, false);
                    createRow2.setClickable(true);
                    createRow2.setFocusable(true);
                    holder = new SimpleViewHolder(createRow2);
                } else if (viewType == 3) {
                    // Section header for one initial, 28dp tall; bind sets its text.
                    TextView textView2 = new TextView(context);
                    textView2.setGravity(16);
                    textView2.setPadding(dpToPx(context, 16), 0, dpToPx(context, 36), 0);
                    textView2.setTextColor(ContextCompat.getColor(context, 2131099768));
                    textView2.setTextSize(2, 13.0f);
                    textView2.setBackgroundColor(ContextCompat.getColor(context, 2131099777));
                    textView2.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPx(context, 28)));
                    holder = new TextViewHolder4(textView2);
                } else if (viewType == 4) {
                    // Friend row: avatar, single-line ellipsized name and a bottom divider,
                    // layered the same way as the new-friends row.
                    FrameLayout frameLayout3 = new FrameLayout(context);
                    frameLayout3.setMinimumHeight(dpToPx(context, 60));
                    frameLayout3.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    LinearLayout createRow3 = createRow(context, 60);
                    createRow3.setPadding(dpToPx(context, 16), dpToPx(context, 8), dpToPx(context, 32), dpToPx(context, 8));
                    frameLayout3.addView(createRow3, new FrameLayout.LayoutParams(-1, -1));
                    AvatarView avatarView = new AvatarView(context, null);
                    createRow3.addView(avatarView, new LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44)));
                    TextView createBodyText3 = createBodyText(context);
                    createBodyText3.setSingleLine(true);
                    createBodyText3.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams5.leftMargin = dpToPx(context, 12);
                    createRow3.addView(createBodyText3, layoutParams5);
                    View view2 = new View(context);
                    view2.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
                    FrameLayout.LayoutParams layoutParams6 = new FrameLayout.LayoutParams(-1, 1, 80);
                    layoutParams6.leftMargin = dpToPx(context, 72);
                    frameLayout3.addView(view2, layoutParams6);
                    ViewUtils.setRippleBackground(frameLayout3, false);
                    frameLayout3.setClickable(true);
                    frameLayout3.setFocusable(true);
                    // Avatar, name and divider are kept in the tag so bind can update them,
                    // including hiding the divider on the last friend.
                    frameLayout3.setTag(new ProfileViewHolder(avatarView, createBodyText3, view2));
                    holder = new FrameViewHolder22(frameLayout3);
                } else if (viewType == 5) {
                    // Empty-list message, centred with large vertical padding; bind supplies a
                    // fixed string.
                    TextView textView3 = new TextView(context);
                    textView3.setGravity(17);
                    textView3.setPadding(dpToPx(context, 24), dpToPx(context, 30), dpToPx(context, 32), dpToPx(context, 30));
                    textView3.setTextColor(ContextCompat.getColor(context, 2131099768));
                    textView3.setTextSize(2, 14.0f);
                    textView3.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    holder = new TextViewHolder4(textView3);
                } else {
                    // Footer, also used for any unknown view type: a small spinner and a label,
                    // centred; bind shows the spinner while loading and makes the row tappable
                    // otherwise.
                    LinearLayout createRow4 = createRow(context, 52);
                    createRow4.setGravity(17);
                    ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
                    createRow4.addView(progressBar, new LinearLayout.LayoutParams(dpToPx(context, 22), dpToPx(context, 22)));
                    TextView textView4 = new TextView(context);
                    textView4.setTextColor(ContextCompat.getColor(context, 2131099791));
                    textView4.setTextSize(2, 13.0f);
                    LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams7.leftMargin = dpToPx(context, 8);
                    createRow4.addView(textView4, layoutParams7);
                    // Spinner and label go into the tag for the loading toggle at bind time.
                    createRow4.setTag(new ProgressHolder(progressBar, textView4));
                    holder = new SectionViewHolder(createRow4);
                }
                return holder;
            default:
                context = parent.getContext();
                if (viewType == 1) {
                    // Notice-list section header, 30dp tall; bind sets its title.
                    TextView textView5 = new TextView(context);
                    textView5.setGravity(16);
                    textView5.setPadding(dpToPxAlt(context, 16), 0, dpToPxAlt(context, 16), 0);
                    textView5.setTextColor(ContextCompat.getColor(context, 2131099768));
                    textView5.setTextSize(2, 13.0f);
                    textView5.setBackgroundColor(ContextCompat.getColor(context, 2131099764));
                    textView5.setLayoutParams(new RecyclerView.LayoutParams(-1, dpToPxAlt(context, 30)));
                    holder = new MemberViewHolder(textView5);
                } else if (viewType == 3) {
                    // Notice-list footer, built like the mode-0 footer with its spinner and label
                    // kept in the tag.
                    LinearLayout linearLayout = new LinearLayout(context);
                    linearLayout.setGravity(17);
                    linearLayout.setMinimumHeight(dpToPxAlt(context, 52));
                    linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    ProgressBar progressBar2 = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
                    linearLayout.addView(progressBar2, new LinearLayout.LayoutParams(dpToPxAlt(context, 22), dpToPxAlt(context, 22)));
                    TextView textView6 = new TextView(context);
                    textView6.setTextColor(ContextCompat.getColor(context, 2131099791));
                    textView6.setTextSize(2, 13.0f);
                    LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams8.leftMargin = dpToPxAlt(context, 8);
                    linearLayout.addView(textView6, layoutParams8);
                    linearLayout.setTag(new ProgressLabelHolder(progressBar2, textView6));
                    holder = new LinearViewHolder(linearLayout);
                } else {
                    // Notice row: avatar, a two-line text column taking the remaining width, and a
                    // 52dp action column where the primary button and the secondary label overlap;
                    // bind makes exactly one of them visible.
                    FrameLayout frameLayout4 = new FrameLayout(context);
                    frameLayout4.setMinimumHeight(dpToPxAlt(context, 60));
                    frameLayout4.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
                    LinearLayout linearLayout2 = new LinearLayout(context);
                    // Orientation 0 is horizontal; the text column below uses 1, vertical.
                    linearLayout2.setOrientation(0);
                    linearLayout2.setBaselineAligned(false);
                    linearLayout2.setGravity(16);
                    linearLayout2.setPadding(dpToPxAlt(context, 16), dpToPxAlt(context, 8), dpToPxAlt(context, 12), dpToPxAlt(context, 8));
                    frameLayout4.addView(linearLayout2, new FrameLayout.LayoutParams(-1, -1));
                    AvatarView avatarView2 = new AvatarView(context, null);
                    linearLayout2.addView(avatarView2, new LinearLayout.LayoutParams(dpToPxAlt(context, 44), dpToPxAlt(context, 44)));
                    LinearLayout linearLayout3 = new LinearLayout(context);
                    linearLayout3.setOrientation(1);
                    LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    layoutParams9.leftMargin = dpToPxAlt(context, 12);
                    // The right margin keeps the ellipsized texts clear of the action column.
                    layoutParams9.rightMargin = dpToPxAlt(context, 10);
                    linearLayout2.addView(linearLayout3, layoutParams9);
                    TextView textView7 = new TextView(context);
                    textView7.setSingleLine(true);
                    textView7.setEllipsize(TextUtils.TruncateAt.END);
                    textView7.setTextColor(ContextCompat.getColor(context, 2131099767));
                    textView7.setTextSize(2, 16.0f);
                    linearLayout3.addView(textView7, new LinearLayout.LayoutParams(-1, -2));
                    TextView textView8 = new TextView(context);
                    textView8.setSingleLine(true);
                    textView8.setEllipsize(TextUtils.TruncateAt.END);
                    textView8.setTextColor(ContextCompat.getColor(context, 2131099768));
                    textView8.setTextSize(2, 13.0f);
                    LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams10.topMargin = dpToPxAlt(context, 4);
                    linearLayout3.addView(textView8, layoutParams10);
                    FrameLayout frameLayout5 = new FrameLayout(context);
                    linearLayout2.addView(frameLayout5, new LinearLayout.LayoutParams(dpToPxAlt(context, 52), -2));
                    TextView textView9 = new TextView(context);
                    // The button is clickable on its own, so taps on it go to its listener instead
                    // of the row's.
                    textView9.setClickable(true);
                    textView9.setFocusable(true);
                    textView9.setGravity(17);
                    textView9.setIncludeFontPadding(false);
                    textView9.setMinHeight(dpToPxAlt(context, 28));
                    textView9.setPadding(dpToPxAlt(context, 8), 0, dpToPxAlt(context, 8), 0);
                    textView9.setTextColor(ContextCompat.getColorStateList(context, 2131099790));
                    textView9.setTextSize(2, 14.0f);
                    textView9.setBackgroundResource(2131231009);
                    frameLayout5.addView(textView9, new FrameLayout.LayoutParams(-1, dpToPxAlt(context, 28)));
                    TextView textView10 = new TextView(context);
                    textView10.setGravity(17);
                    textView10.setIncludeFontPadding(false);
                    textView10.setTextColor(ContextCompat.getColor(context, 2131099768));
                    textView10.setTextSize(2, 13.0f);
                    // The secondary label is centred (gravity 17) in the same frame as the button,
                    // so the two occupy the same spot.
                    frameLayout5.addView(textView10, new FrameLayout.LayoutParams(-1, -2, 17));
                    View view3 = new View(context);
                    view3.setBackgroundColor(ContextCompat.getColor(context, 2131099760));
                    FrameLayout.LayoutParams layoutParams11 = new FrameLayout.LayoutParams(-1, 1, 80);
                    layoutParams11.leftMargin = dpToPxAlt(context, 72);
                    frameLayout4.addView(view3, layoutParams11);
                    // Avatar, name, subtitle, button and secondary label are kept in the tag for
                    // bind.
                    frameLayout4.setTag(new FriendRowViews(avatarView2, textView7, textView8, textView9, textView10));
                    // The theme's selectableItemBackground gives the whole row platform touch
                    // feedback; mode 0 rows use ViewUtils.setRippleBackground instead.
                    TypedValue typedValue = new TypedValue();
                    frameLayout4.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    frameLayout4.setBackgroundResource(typedValue.resourceId);
                    frameLayout4.setClickable(true);
                    frameLayout4.setFocusable(true);
                    holder = new FrameViewHolder2(frameLayout4);
                }
                return holder;
        }
    }

    /**
     * Binds a row by matching on the holder class created for its view type. Listeners are created
     * anew on every bind, so each one captures the current row's data rather than that of a
     * recycled row.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ChatSdkDispatcher chatSdkDispatcher;
        String subtitle;
        switch (this.mode) {
            case 0:
                ChatMessage chatMessage = (ChatMessage) getItem(position);
                chatSdkDispatcher = (ChatSdkDispatcher) this.actions;
                if (viewHolder instanceof TextViewHolder3) {
                    TextViewHolder3 newFriendsViewHolder = (TextViewHolder3) viewHolder;
                    // Badge text caps at 99+: a count of 5 shows "5", 120 shows "99+", and 0 hides
                    // the badge (visibility 8 is GONE) and clears its description.
                    int count = chatMessage.count;
                    String countText = count >= 100 ? "99+" : Integer.toString(count);
                    TextView textView = newFriendsViewHolder.label;
                    textView.setVisibility(count > 0 ? 0 : 8);
                    textView.setText(countText);
                    textView.setContentDescription(count > 0 ? Integer.toString(count) : null);
                    View view = newFriendsViewHolder.itemView;
                    // The row's spoken description includes the capped count when there is one,
                    // and otherwise only the plain label.
                    view.setContentDescription(count > 0 ? view.getContext().getString(2131820792, countText) : view.getContext().getString(2131820791));
                    // The new-friends tap dispatches action code 2, the groups row uses 1 and the
                    // footer 0.
                    view.setOnClickListener(new ContactActionListener(chatSdkDispatcher, 2));
                } else if (viewHolder instanceof SimpleViewHolder) {
                    ((SimpleViewHolder) viewHolder).itemView.setOnClickListener(new ContactActionListener(chatSdkDispatcher, 1));
                } else if (viewHolder instanceof FrameViewHolder22) {
                    FrameViewHolder22 friendViewHolder = (FrameViewHolder22) viewHolder;
                    ChatMember chatMember = chatMessage.member;
                    // The divider stays visible unless only footer rows follow this friend
                    boolean showDivider = true;
                    // Scan forward from this row; for example, with 8 rows and this friend at 6,
                    // row 7 is the footer, so the scan continues, index 8 is past the end, and the
                    // divider is hidden.
                    int next = position;
                    do {
                        next++;
                        if (next >= getItemCount()) {
                            showDivider = false;
                            break;
                        }
                    } while (((ChatMessage) getItem(next)).type == 6);
                    ProfileViewHolder friendViews = friendViewHolder.tagHolder;
                    // The avatar is drawn from the member's display name and avatar value.
                    friendViews.avatarView.setAvatar(chatMember.displayName, chatMember.user.avatar);
                    friendViews.nameView.setText(chatMember.displayName);
                    friendViews.rootView.setVisibility(showDivider ? 0 : 8);
                    friendViewHolder.itemView.setOnClickListener(new ActionClickListener(chatSdkDispatcher, 2, chatMember));
                } else if (viewHolder instanceof SectionViewHolder) {
                    SectionViewHolder sectionViewHolder = (SectionViewHolder) viewHolder;
                    // State 2 means loading: the spinner shows, the label changes, and the row has
                    // no listener and is not clickable; any other state shows a tappable label
                    // that dispatches action 0.
                    boolean loading = chatMessage.state == 2;
                    ProgressHolder progressHolder = sectionViewHolder.tagHolder;
                    progressHolder.progressBar.setVisibility(loading ? 0 : 8);
                    progressHolder.label.setText(loading ? 2131820840 : 2131820841);
                    View.OnClickListener contactActionListener = loading ? null : new ContactActionListener(chatSdkDispatcher, 0);
                    View footerView = sectionViewHolder.itemView;
                    footerView.setOnClickListener(contactActionListener);
                    footerView.setClickable(!loading);
                } else {
                    // Remaining holders are the header (type 3), which shows its initial as title,
                    // and the empty message (type 5), which gets a fixed string.
                    TextViewHolder4 headerHolder = (TextViewHolder4) viewHolder;
                    int rowType = chatMessage.type;
                    TextView headerView = headerHolder.textView;
                    if (rowType == 3) {
                        headerView.setText(chatMessage.title);
                    } else {
                        headerView.setText(2131820789);
                    }
                }
                return;
            default:
                // Mode 1 mirrors mode 0 with FriendRow items: headers show their title, the footer
                // follows the same state-2 loading rule, and taps go to the fragment.
                FriendRow friendRow = (FriendRow) getItem(position);
                if (viewHolder instanceof MemberViewHolder) {
                    ((TextView) viewHolder.itemView).setText(friendRow.title);
                } else if (viewHolder instanceof LinearViewHolder) {
                    LinearViewHolder linearViewHolder = (LinearViewHolder) viewHolder;
                    boolean loading = friendRow.state == 2;
                    ProgressLabelHolder progressContainer = linearViewHolder.views;
                    progressContainer.progressBar.setVisibility(loading ? 0 : 8);
                    progressContainer.label.setText(loading ? 2131820840 : 2131820841);
                    // The footer's tap passes code 0 to the fragment's listener.
                    View.OnClickListener toolbarClickListener = loading ? null : new NoticeClickListener((NoticeListFragment) this.actions, 0);
                    View footerView = linearViewHolder.itemView;
                    footerView.setOnClickListener(toolbarClickListener);
                    footerView.setClickable(!loading);
                } else {
                    FrameViewHolder2 noticeViewHolder = (FrameViewHolder2) viewHolder;
                    SocialNotice socialNotice = friendRow.notice;
                    // A group join request shows its actor; any other notice shows
                    // getCounterpart().
                    boolean isRequest = socialNotice.isGroupJoinRequest();
                    boolean showGroup = true;
                    UserProfile actor = socialNotice.actor;
                    UserProfile displayUser = isRequest ? actor : socialNotice.getCounterpart();
                    // The group replaces the person for invitations and for join requests whose
                    // direction is 2; any other join request or notice shows the person.
                    boolean incomingRequest = socialNotice.isGroupJoinRequest() && socialNotice.direction == 2;
                    String groupName = socialNotice.getGroupName();
                    if (!incomingRequest && !socialNotice.isInvitation()) {
                        showGroup = false;
                    }
                    FriendRowViews friendRowViews = noticeViewHolder.tagHolder;
                    AvatarView avatarView = friendRowViews.avatarView;
                    String nickname = displayUser.nickname;
                    String avatarName = showGroup && groupName != null ? groupName : nickname;
                    // When the group is shown, the image comes from the group and is null without
                    // one, while the name falls back to the person's nickname if the group name is
                    // null.
                    String avatarUrl = showGroup ? (socialNotice.group == null ? null : socialNotice.group.avatar) : displayUser.avatar;
                    avatarView.setAvatar(avatarName, avatarUrl);
                    TextView nameView = friendRowViews.nameView;
                    nameView.setText(showGroup && groupName != null ? groupName : nickname);
                    boolean isInvite = socialNotice.isInvitation();
                    TextView subtitleView = friendRowViews.subtitleView;
                    // Invitations with direction 1 format actor, person and group names, and other
                    // invitations only the person; join requests format the group name; any other
                    // notice shows its message, or a fixed text when that is empty.
                    if (isInvite) {
                        int direction = socialNotice.direction;
                        String actorName = actor.nickname;
                        // A null group name becomes "" so the format arguments are never null.
                        if (groupName == null) {
                            groupName = "";
                        }
                        if (direction == 1) {
                            subtitle = noticeViewHolder.itemView.getContext().getString(2131821016, actorName, nickname, groupName);
                        } else {
                            subtitle = noticeViewHolder.itemView.getContext().getString(2131821017, nickname);
                        }
                    } else if (socialNotice.isGroupJoinRequest()) {
                        if (groupName == null) {
                            groupName = "";
                        }
                        subtitle = noticeViewHolder.itemView.getContext().getString(2131821062, groupName);
                    } else {
                        String message = socialNotice.message;
                        if (message.isEmpty()) {
                            message = noticeViewHolder.itemView.getContext().getString(2131820916);
                        }
                        subtitle = message;
                    }
                    subtitleView.setText(subtitle);
                    // canAccept decides which control fills the action column: the primary button
                    // when true, the secondary label otherwise.
                    boolean accepted = socialNotice.canAccept;
                    int primaryVisibility = accepted ? 0 : 8;
                    TextView primaryAction = friendRowViews.primaryAction;
                    primaryAction.setVisibility(primaryVisibility);
                    friendRowViews.secondaryAction.setVisibility(accepted ? 8 : 0);
                    // While pending, the button stays visible but disabled with its own text;
                    // otherwise invitations and other notices get different button texts.
                    boolean pending = friendRow.pending;
                    primaryAction.setEnabled(!pending);
                    primaryAction.setText(pending ? 2131820914 : socialNotice.isInvitation() ? 2131821014 : 2131820912);
                    // The secondary label's text comes from ViewUtils.getRoleLabelRes for this
                    // notice.
                    friendRowViews.secondaryAction.setText(ViewUtils.getRoleLabelRes(socialNotice));
                    NoticeListFragment fragment = (NoticeListFragment) this.actions;
                    // Code 0 marks the button tap and 1 the row tap; both carry this notice to the
                    // fragment.
                    primaryAction.setOnClickListener(new NoticeActionListener(fragment, socialNotice, 0));
                    noticeViewHolder.itemView.setOnClickListener(new NoticeActionListener(fragment, socialNotice, 1));
                }
                return;
        }
    }

    /**
     * Mode 0 uses the row type itself as the view type, so onCreateViewHolder's branches follow
     * the types built in buildItems; mode 1 uses the row's own viewType field.
     */
    @Override
    public final int getItemViewType(int position) {
        switch (this.mode) {
            case 0:
                return ((ChatMessage) getItem(position)).type;
            default:
                return ((FriendRow) getItem(position)).viewType;
        }
    }

    // Stable item id derived from the row key
    @Override
    public final long getItemId(int position) {
        // Folds the key into a long from a fixed seed with multiplier 31, wrapping on overflow, so
        // equal keys give equal ids in any list. For key "ab" the id is (seed*31 + 97)*31 + 98.
        // Different keys can still produce the same id.
        String key;
        switch (this.mode) {
            case 0:
                key = ((ChatMessage) getItem(position)).key;
                long hash = 1125899906842597L;
                for (int i = 0; i < key.length(); i++) {
                    hash = (hash * 31) + key.charAt(i);
                }
                return hash;
            default:
                // FriendRow keys are hashed the same way, so both modes use one id scheme.
                key = ((FriendRow) getItem(position)).key;
                long rowHash = 1125899906842597L;
                for (int i = 0; i < key.length(); i++) {
                    rowHash = (rowHash * 31) + key.charAt(i);
                }
                return rowHash;
        }
    }

    /**
     * Rebuilds the whole mode-0 list as ChatMessage rows and hands it to submitList, which diffs
     * it against the list on screen. The order is fixed: new-friends action, groups action,
     * friends under initial headers, then the empty message and footer when they apply.
     */
    public void buildItems(List<ChatMember> friends, boolean friendsHasMore, int loadMoreState, int pendingRequestsCount) {
        String lastHeader = null;
        ArrayList items = new ArrayList();
        // The pending request count rides on the new-friends row and becomes its badge.
        items.add(new ChatMessage(1, "action:new-friends", null, null, 0, pendingRequestsCount));
        items.add(new ChatMessage(2, "action:groups", null, null, 0, 0));
        for (ChatMember friend : friends) {
            String initial = friend.initial;
            // A header is added only when the initial differs from the previous friend's, so
            // friends must arrive grouped by initial: initials A, A, B give header:A, two friends,
            // header:B, one friend.
            if (!initial.equals(lastHeader)) {
                lastHeader = initial;
                items.add(new ChatMessage(3, "header:" + lastHeader, lastHeader, null, 0, 0));
            }
            // Friend keys use the user id, so stable ids and the last-friend checks follow the
            // same person across rebuilds.
            items.add(new ChatMessage(4, "friend:".concat(friend.user.userId), null, friend, 0, 0));
        }
        // The empty message appears only when there are no friends and no more pages to load, so
        // it stays hidden while another page may still arrive.
        if (friends.isEmpty() && !friendsHasMore) {
            items.add(new ChatMessage(5, "empty:" + "all", null, null, 0, 0));
        }
        // A loadMoreState of 1 omits the footer; any other value is stored on the footer row,
        // where 2 renders as loading.
        if (loadMoreState != 1) {
            items.add(new ChatMessage(6, "footer", null, null, loadMoreState, 0));
        }
        submitList(items);
    }

    /**
     * Scans from the end and returns the last friend (type 4) row, or null when there is none;
     * onCurrentListChanged compares these results between the two lists.
     */
    public static ChatMessage findLastFriendRow(List<ChatMessage> items) {
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((ChatMessage) items.get(i)).type == 4) {
                return (ChatMessage) items.get(i);
            }
        }
        return null;
    }

    /**
     * Shared 16sp text style for the main label of mode-0 action and friend rows.
     */
    public static TextView createBodyText(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(ContextCompat.getColor(context, 2131099767));
        textView.setTextSize(2, 16.0f);
        return textView;
    }

    /**
     * Converts dp to pixels with rounding; for example, 44dp at density 2.75 gives 121px. Used for
     * every mode-0 size.
     */
    public static int dpToPx(Context context, int i) {
        return Math.round(i * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Same conversion as dpToPx, used for mode-1 sizes.
     */
    public static int dpToPxAlt(Context context, int i) {
        return Math.round(i * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Horizontal, vertically centred row that fills the list width with a minimum height of i dp;
     * callers add the padding and children.
     */
    public static LinearLayout createRow(Context context, int i) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(0);
        linearLayout.setGravity(16);
        linearLayout.setMinimumHeight(dpToPx(context, i));
        linearLayout.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return linearLayout;
    }
}
