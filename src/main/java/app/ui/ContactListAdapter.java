/*
 * Feeds a RecyclerView with two kinds of rows: plain text headers, and contact rows built from
 * ProfileSnapshot entries. Each contact row's checkbox, enabled state and accessibility text come
 * from the checkedIds and disabledIds sets. Each row's type comes from its CacheKey, and the host
 * fragment doubles as the listener that each contact holder receives. Avatar loading follows
 * window attachment: attaching a holder, or binding one that is already attached, loads the full
 * avatar. Detaching drops it back to the name-only form, and the view's selected flag records
 * which form is shown.
 */
package app.ui;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melnobex.host.R;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ContactListAdapter extends RecyclerView.Adapter {
  private static final int TYPE_VALUE = 1;

  /**
   * Holds CacheKey rows; the empty default makes getItemCount return 0 until a list is assigned.
   */
  public List items = Collections.emptyList();
  /**
   * User ids whose checkbox is shown checked; each is compared against ProfileSnapshot.userId in
   * onBindViewHolder.
   */
  public Set checkedIds = Collections.emptySet();
  /**
   * User ids whose rows are shown dimmed, with the row and checkbox disabled.
   */
  public Set disabledIds = Collections.emptySet();
  public final int mode;
  public final Fragment host;

  /**
   * The listener is cast to Fragment here and back to ProfileSnapshotListener in
   * onCreateViewHolder, so it must be both or a ClassCastException follows.
   */
  public ContactListAdapter(int mode, ProfileSnapshotListener listener) {
    this.mode = mode;
    this.host = (Fragment) listener;
  }

  @Override
  public final int getItemViewType(int position) {
    // The row's size field serves as the view type: 1 selects a text header in onCreateViewHolder,
    // and every other value selects a contact row.
    return ((CacheKey) items.get(position)).size;
  }

  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_VALUE) {
      TextView label = new TextView(parent.getContext());
      label.setGravity(Gravity.CENTER_VERTICAL);
      // Sets a 16dp start padding converted to pixels with the display density, e.g. 32px at
      // density 2.0.
      label.setPadding(
          Math.round(16 * parent.getContext().getResources().getDisplayMetrics().density), 0, 0, 0);
      label.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.im_text_secondary));
      label.setTextSize(15);
      label.setTypeface(Typeface.DEFAULT, 0);
      label.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.im_background));
      // Mode 2 picks a different height resource from every other mode; contact rows below follow
      // the same split.
      int height = parent.getResources().getDimensionPixelSize(mode == 2 ? 2131165377 : 2131165383);
      label.setLayoutParams(new RecyclerView.LayoutParams(-1, height));
      return new TextViewHolder4(label);
    }
    ContactItemView view = new ContactItemView(parent.getContext(), mode == 2 ? 2 : 1);
    view.setLayoutParams(
        new RecyclerView.LayoutParams(
            -1, parent.getResources().getDimensionPixelSize(mode == 2 ? 2131165376 : 2131165380)));
    return new ItemViewHolder5(view, (ProfileSnapshotListener) host);
  }

  @Override
  public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
    if (holder instanceof ItemViewHolder5) {
      ItemViewHolder5 state = (ItemViewHolder5) holder;
      // bound records attachment, so onBindViewHolder can load the avatar itself when binding
      // happens after attachment.
      state.bound = true;
      ContactItemView view = state.view;
      // selected marks that the full avatar with its detail URL is shown; this check keeps an
      // attach after a bind from loading it twice, and a never-bound view (null title) is skipped.
      if (view.title != null && !view.selected) {
        view.selected = true;
        view.avatarView.setAvatar(view.label, view.detail);
      }
    }
  }

  @Override
  public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
    if (holder instanceof ItemViewHolder5) {
      ItemViewHolder5 state = (ItemViewHolder5) holder;
      state.bound = false;
      ContactItemView view = state.view;
      // The \0everyone row keeps its placeholder avatar while detached; every other row falls back
      // to the name-only avatar, dropping the URL image.
      if (view.title != null && view.selected && !"\0everyone".equals(view.title)) {
        view.selected = false;
        view.avatarView.setAvatar(view.label, null);
      }
    }
  }

  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    CacheKey row = (CacheKey) items.get(position);
    if (holder instanceof TextViewHolder4) {
      ((TextViewHolder4) holder).textView.setText(row.name);
      return;
    }
    ProfileSnapshot profile = row.transform;
    ItemViewHolder5 item = (ItemViewHolder5) holder;
    boolean checked = checkedIds.contains(profile.userId);
    boolean disabled = disabledIds.contains(profile.userId);
    item.profile = profile;
    item.disabled = disabled;
    ContactItemView view = item.view;
    // Animates only when the same user is rebound in mode 2 with a new check state, i.e. a toggle,
    // not a recycled holder now showing another user.
    boolean stateChanged =
        view.mode == 2
            && profile.userId.equals(view.title)
            && view.checkBox.isChecked() != checked;
    // If user, nickname and avatar URL all match what the view already shows, the avatar is left
    // alone; Objects.equals allows a null avatarUrl, while nickname must be non-null.
    boolean sameBinding =
        profile.userId.equals(view.title)
            && profile.nickname.equals(view.label)
            && Objects.equals(profile.avatarUrl, view.detail);
    view.title = profile.userId;
    view.label = profile.nickname;
    view.detail = profile.avatarUrl;
    if (!sameBinding) {
      // On a new binding the \0everyone id gets a primary-coloured placeholder and counts as
      // loaded; every other id shows the name-only avatar until it is loaded below or on attach.
      view.selected = "\0everyone".equals(profile.userId);
      if (view.selected) {
        view.avatarView.setPlaceholder(ContextCompat.getColor(view.getContext(), R.color.im_primary), view.label);
      } else {
        view.avatarView.setAvatar(view.label, null);
      }
    }
    view.checkBox.setChecked(checked);
    // Cancelling first stops a running toggle animation from leaving a recycled checkbox at
    // partial alpha or scale.
    view.checkBox.animate().cancel();
    if (stateChanged) {
      view.checkBox.setAlpha(0.45f);
      view.checkBox.setScaleX(0.72f);
      view.checkBox.setScaleY(0.72f);
      view.checkBox.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start();
    } else {
      view.checkBox.setAlpha(1f);
      view.checkBox.setScaleX(1f);
      view.checkBox.setScaleY(1f);
    }
    view.checkBox.setEnabled(!disabled);
    view.titleView.setText(profile.nickname);
    view.subtitleView.setText(profile.signature);
    view.subtitleView.setVisibility(profile.signature == null ? View.GONE : View.VISIBLE);
    view.setEnabled(!disabled);
    view.setAlpha(disabled ? 0.38f : 1f);
    // For example, nickname Ana with signature hi in mode 2, checked, gives Ana，hi，已选择; a disabled
    // row always ends in ，不可选择 whatever the mode.
    String status =
        disabled
            ? "，不可选择"
            : view.mode == 2
                ? (checked ? "，已选择" : "，未选择")
                : "";
    view.setContentDescription(
        profile.nickname
            + (profile.signature != null ? "，" + profile.signature : "")
            + status);
    // A holder rebound while it is still attached gets no new attach callback, so its avatar is
    // loaded here.
    if (item.bound && view.title != null && !view.selected) {
      view.selected = true;
      view.avatarView.setAvatar(view.label, view.detail);
    }
  }

  @Override
  public final int getItemCount() {
    return items.size();
  }

  /** The rows were replaced (DirectoryPickerView.setItems): every row is bound again. */
  public final void rebuildRows() {
    notifyDataSetChanged();
  }

  /** Only the check or disabled state of row position changed: that row is bound again. */
  public final void refreshRow(int position) {
    notifyItemChanged(position);
  }
}
