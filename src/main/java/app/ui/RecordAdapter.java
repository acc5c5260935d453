/*
 * Shows member search results as rows with an avatar, a display name and the member token
 * highlighted against the current filter. Items start as an empty list and the filter as an empty
 * string. Stable ids come from hashing each member's token.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.chat2.MemberKey;
import app.chat2.UserProfile;

import java.util.Collections;
import java.util.List;

public final class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   public List items;
   public String filter;
   public final ConversationSearchFragment host;

   @Override
   public final int getItemCount() {
      return this.items.size();
   }

   // Stable id derived from the member token.
   @Override
   public final long getItemId(int position) {
      String token = ((MemberKey) this.items.get(position)).token;
      // A polynomial hash: it starts from a fixed seed and multiplies by 31 per character, letting
      // overflow wrap. For the token "a" it gives seed × 31 + 97. Equal tokens give equal ids, so
      // duplicate tokens would collide.
      long hash = 1125899906842597L;

      for (int i = 0; i < token.length(); ++i) {
         hash = hash * 31L + token.charAt(i);
      }

      return hash;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ItemViewHolder3 rowHolder = (ItemViewHolder3) holder;
      MemberKey member = (MemberKey) this.items.get(position);
      UserProfile profile = member.address;
      String name = profile.nickname;
      // Falls back to the user id when the nickname is empty; a null nickname would throw here.
      if (name.isEmpty()) {
         name = profile.userId;
      }

      View row = (FrameLayout) rowHolder.itemView;
      String filter = this.filter;
      ActionClickListener listener = new ActionClickListener(this, 3, member);
      // Rows from createRowLayout must carry an AvatarNameHolder tag, or this cast fails.
      AvatarNameHolder tag = (AvatarNameHolder) row.getTag();
      tag.avatar.setAvatar(name, profile.avatar);
      tag.nameText.setText(name);
      String summary = member.token;
      CharSequence highlighted = SearchResultAdapter.highlightMatches(row.getContext(), summary, filter);
      tag.subtitleText.setText(highlighted);
      row.setContentDescription(name + "，" + summary);
      row.setOnClickListener(listener);
   }

   public RecordAdapter(ConversationSearchFragment host) {
      this.items = Collections.emptyList();
      this.filter = "";
      this.host = host;
      this.setHasStableIds(true);
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new ItemViewHolder3(SearchResultAdapter.createRowLayout(parent.getContext()));
   }
}
