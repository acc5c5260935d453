/*
 * Applies a loaded bitmap to a message row, but only if the row is still bound to the message the
 * load was started for. A null bitmap for the row's current image clears lastImageUrl and, unless
 * ImageCache marks the key as failed, schedules the fragment's dismissRunnable after
 * pressTimeoutMs. That happens only while the fragment is resumed and not already awaitingRender.
 * A bitmap is shown when its key is the row's current image or the image view is empty. The row
 * size is set from the first bitmap only.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public final class ImageLoadCallback2 implements BitmapCallback {
    public final MessageViewHolder target;
    public final String expectedTag;
    public final String imageKey;
    public final ConversationFragment imageLoader;
    public final Context context;
    public final boolean showDescription;

    public ImageLoadCallback2(MessageViewHolder messageViewHolder, String str, String str2, ConversationFragment conversationFragment, Context context, boolean z) {
        this.target = messageViewHolder;
        this.expectedTag = str;
        this.imageKey = str2;
        this.imageLoader = conversationFragment;
        this.context = context;
        this.showDescription = z;
    }

    @Override
    public final void onBitmap(Bitmap bitmap) {
        MessageViewHolder messageViewHolder = this.target;
        // Recycled holders can be rebound before the load ends, so a mismatched message id drops
        // the result.
        if (this.expectedTag.equals(messageViewHolder.boundMessageId)) {
            String str = this.imageKey;
            boolean equals = str.equals(messageViewHolder.lastImageUrl);
            if (bitmap == null) {
                if (equals) {
                    // Clearing the url means a later result for this key no longer counts as
                    // current for the row.
                    messageViewHolder.lastImageUrl = null;
                    if (!ImageCache.isFailed(ImageCache.buildCacheKey(str))) {
                        ConversationFragment conversationFragment = this.imageLoader;
                        // awaitingRender allows at most one delayed dismissRunnable to be waiting
                        // at a time.
                        if (conversationFragment.resumed && !conversationFragment.awaitingRender) {
                            conversationFragment.awaitingRender = true;
                            conversationFragment.mainHandler.postDelayed(conversationFragment.dismissRunnable, conversationFragment.pressTimeoutMs);
                        }
                    }
                }
                return;
            }
            Context context = this.context;
            // durationKnown gates setImageSize, so the size comes from the first bitmap and later
            // bitmaps do not resize the row.
            if (!messageViewHolder.durationKnown) {
                messageViewHolder.setImageSize(context, bitmap.getWidth(), bitmap.getHeight());
                messageViewHolder.durationKnown = true;
            }
            BubbleViews bubbleViews = messageViewHolder.views;
            // A result for another key may fill an empty view but never replaces the bitmap shown
            // for the current key.
            if (equals || bubbleViews.imageView.getDrawable() == null) {
                bubbleViews.imageView.setImageBitmap(bitmap);
                messageViewHolder.pendingImageUrl = str;
                bubbleViews.loadingView.setVisibility(8);
                View view = bubbleViews.container;
                // With showDescription false, the description is cleared. Otherwise it is set only
                // when progressState is 3 and left as it was in other states.
                if (!this.showDescription) {
                    view.setContentDescription(null);
                } else if (messageViewHolder.progressState == 3) {
                    view.setContentDescription(context.getString(2131821288));
                }
            }
        }
    }
}
