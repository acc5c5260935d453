/*
 * Static helpers for the chat screens. They build views in code (switch styling, header popup
 * menus, bottom action sheets, tag rows, loading skeletons, ripple and overlay backgrounds), route
 * taps to fragments and activities, map protocol errors to string resources, and handle media.
 * In-app pages open through replaceFragment, which takes its animations from
 * createAnimatedTransaction and pushes a named back-stack entry. The MP4 path starts at
 * extractMoovBox, which scans the file with its own header reading, then hands the moov buffer to
 * readBoxHeader and parseMp4Boxes, where readMp4TimeBox records the file offsets and widths of
 * time fields. Apart from the EMOJIS array the class keeps no state of its own.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melnobex.host.R;

import app.auth.CallbackTask;
import app.auth.RunnableClickListener;
import app.chat2.CallState;
import app.chat2.ChatMember;
import app.chat2.DirectoryState;
import app.chat2.ListUtils;
import app.chat2.ErrorCode;
import app.chat2.GroupMembership;
import app.chat2.GroupState;
import app.chat2.ImFacade;
import app.chat2.MediaKind;
import app.chat2.MemberRole;
import app.chat2.ProtocolException;
import app.chat2.RecallEvent;
import app.chat2.SocialNotice;
import app.chat2.SyncRequestKey;
import androidx.core.graphics.ColorUtils;
import androidx.exifinterface.media.ExifInterface;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import app.media.codec.DeferredAction;
import app.mp4.BoxHeader;
import com.melnobex.sdk.ui.DirectoryInitialIndexView;
import com.melnobex.sdk.ui.PopoNavigationActivity;
import com.melnobex.sdk.ui.PopoVideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/** Shared UI, media and formatting helpers. */
public abstract class ViewUtils {
    /**
     * Fixed list of emoji strings written as UTF-16 escapes; the array is public and static, so
     * every caller shares the same instance.
     */
    public static final String[] EMOJIS = {"\uD83D\uDE00", "\uD83D\uDE04", "\uD83D\uDE06", "\uD83D\uDE02", "\uD83D\uDE07", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE42",
            "\uD83D\uDE0B", "\uD83D\uDE0C", "\uD83D\uDE0D", "\uD83D\uDE18", "\uD83D\uDE17", "\uD83D\uDE1D", "\uD83E\uDD11", "\uD83D\uDE0E", "\uD83E\uDD13", "\uD83E\uDD17",
            "\uD83D\uDE36", "\uD83D\uDE11", "\uD83D\uDE44", "\uD83E\uDD14", "\uD83D\uDE33", "\uD83D\uDE21", "\uD83D\uDE41", "\uD83D\uDE2C", "\uD83D\uDE23", "\uD83D\uDE29",
            "\uD83D\uDE24", "\uD83D\uDE31", "\uD83D\uDE30", "\uD83D\uDE22", "\uD83D\uDE13", "\uD83D\uDE2D", "\uD83D\uDE35", "\uD83E\uDD10", "\uD83D\uDE37", "\uD83D\uDE34",
            "\uD83D\uDCA4", "\uD83D\uDE08", "\uD83D\uDCA9", "\uD83D\uDC7B", "\uD83D\uDC80", "\uD83E\uDD16", "\uD83C\uDF83", "\uD83D\uDE39", "\uD83D\uDE40", "\uD83D\uDC4F",
            "\uD83D\uDE4F", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4A", "\u270A", "\uD83D\uDC4C", "\uD83D\uDC49", "\uD83D\uDC48", "\uD83D\uDC46", "\uD83D\uDC47",
            "\uD83D\uDCAA", "\u26BD", "\uD83C\uDFC0", "\uD83C\uDF82", "\uD83C\uDF4E", "\uD83D\uDC36", "\uD83D\uDC2E", "\uD83C\uDF54", "\uD83C\uDF89", "\uD83C\uDF81",
            "\uD83D\uDC8A", "\uD83D\uDD11", "\uD83D\uDCB0", "\uD83D\uDC8D", "\uD83D\uDE80", "\uD83D\uDE98", "\uD83D\uDEB2"};

    /**
     * Chooses which of two notices to keep. A null current notice yields the candidate, and a
     * candidate with a different noticeId leaves the current one in place. For the same id the
     * later updatedAt wins on either side, so 1700 beats 1600 whichever argument holds it.
     */
    public static SocialNotice pickBetterCandidate(SocialNotice notice, SocialNotice socialNotice1) {
        if (notice == null) {
            return socialNotice1;
        } else if (socialNotice1.noticeId.equals(notice.noticeId)) {
            final long l1 = socialNotice1.updatedAt;
            final long l2 = notice.updatedAt;
            if (l1 != l2) {
                return l1 > l2 ? socialNotice1 : notice;
            } else {
                final int i1 = socialNotice1.status;
                final int i2 = notice.status;
                // On equal timestamps the candidate replaces the current notice unless the
                // candidate has status 1 and the current one does not. So a current status of 2
                // against a candidate status of 1 keeps the current notice, and every other
                // pairing takes the candidate.
                return i2 != 1 && i1 == 1 ? notice : socialNotice1;
            }
        } else {
            return notice;
        }
    }

    /**
     * Maps each ChatMember to a ProfileSnapshot in list order, using the member's user id, display
     * name, avatar and remark, with null as the last field. The result is presized to the input.
     * Elements must be ChatMember, or the cast throws ClassCastException.
     */
    public static ArrayList toDisplayItems(List chatMembers) {
        final int k = chatMembers.size();
        final ArrayList arrayList = new ArrayList(k);
        for (Object o : chatMembers) {
            final ChatMember chatMember = (ChatMember) o;
            arrayList.add(new ProfileSnapshot(chatMember.user.userId, chatMember.displayName, chatMember.user.avatar, chatMember.remark, null));
        }
        return arrayList;
    }

    /**
     * True for code points that attach to the preceding character instead of standing alone. These
     * are combining marks of the three Unicode mark categories, the variation selectors U+FE0E and
     * U+FE0F, the combining keycap U+20E3, the skin-tone modifiers U+1F3FB to U+1F3FF and the tag
     * characters U+E0020 to U+E007F. Base characters, emoji included, give false.
     */
    public static boolean isEmojiJoinerPart(int codePoint) {
        final int type = Character.getType(codePoint);
        return type == Character.NON_SPACING_MARK
                || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK
                || codePoint == 0xFE0E
                || codePoint == 0xFE0F
                || codePoint == 0x20E3
                || (codePoint >= 0x1F3FB && codePoint <= 0x1F3FF)
                || (codePoint >= 0xE0020 && codePoint <= 0xE007F);
    }

    /**
     * True only for a directory that is fully loaded and small: not null, not refreshing, with no
     * further pages, and holding at most 1000 items. So 1000 items pass and 1001 fail.
     */
    public static boolean isSearchable(DirectoryState directoryState) {
        return directoryState != null && !directoryState.refreshing && !directoryState.hasMore && directoryState.items.size() <= 1000;
    }

    /**
     * Restyles each switch in place; null entries are skipped, so callers may pass views missing
     * from a given layout.
     */
    public static void styleSwitches(Switch... switchArray) {
        int i = 0;
        int length = switchArray.length;
        while (i < length) {
            Switch switch1 = switchArray[i];
            if (switch1 != null) {
                final Drawable drawable = switch1.getContext().getDrawable(R.drawable.bg_message_action_menu);
                if (drawable != null) {
                    // Each drawable is mutated before it is set, so state changes on one switch do
                    // not spread to other views that loaded the same resource.
                    switch1.setTrackDrawable(drawable.mutate());
                }
                final Drawable thumbDrawable = switch1.getThumbDrawable();
                if (thumbDrawable != null) {
                    switch1.setThumbDrawable(thumbDrawable.mutate());
                }
                switch1.setShowText(false);
                // Track and thumb tint lists exist on Switch from API 23. Clearing the track tint
                // lets the track drawable show its own colors, while the thumb takes the
                // switch_thumb_tint color state list.
                if (Build.VERSION.SDK_INT >= 23) {
                    switch1.setTrackTintList(null);
                    switch1.setTrackTintMode(null);
                    switch1.setThumbTintList(ContextCompat.getColorStateList(switch1.getContext(), R.color.switch_thumb_tint));
                }
            }
            ++i;
        }
    }

    /**
     * Opens group creation. Outside the navigation activity it starts that activity at destination
     * 3; inside it, the friend picker replaces this fragment in the container the fragment
     * occupies.
     */
    public static void openCreateGroupPage(Fragment fragment) {
        if (!(fragment.getActivity() instanceof PopoNavigationActivity)) {
            final Intent intent = PopoNavigationActivity.intentForDestination(fragment.requireContext(), 3);
            fragment.startActivity(intent);
        } else {
            // A fragment with no container id cannot be replaced in place, so the user only gets a
            // toast. If the fragment has already lost its context, nothing is shown at all.
            final int containerId = fragment.getId();
            if (containerId != View.NO_ID && containerId != 0) {
                replaceFragment(fragment.getParentFragmentManager(), containerId, new FriendPickerFragment(), "popo-group-create", false);
            } else if (fragment.getContext() != null) {
                Toast.makeText(fragment.getContext(), (int) R.string.im_remote_no_active, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts the in-app video player for a content, file, http or https source, with schemes
     * compared case-insensitively. Any other scheme, including a string with no scheme, shows an
     * error toast and returns false.
     */
    public static boolean openVideoPlayer(Context context, String videoSource, String fileName) {
        final Uri uri = Uri.parse(videoSource);
        final String scheme = uri.getScheme();
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)
                && !ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)
                && !"http".equalsIgnoreCase(scheme)
                && !"https".equalsIgnoreCase(scheme)) {
            Toast.makeText(context, (int) R.string.im_video_play_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        final Intent putExtra = new Intent(context, PopoVideoPlayerActivity.class)
                .putExtra("com.melnobex.sdk.ui.extra.VIDEO_SOURCE", videoSource)
                .putExtra("com.melnobex.sdk.ui.extra.VIDEO_FILE_NAME", fileName);
        // A content URI gets a ClipData entry plus FLAG_GRANT_READ_URI_PERMISSION, so the player
        // activity can read it through the content resolver.
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            putExtra.setClipData(ClipData.newRawUri(fileName, uri));
            putExtra.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // Walk the wrapper chain to find out whether an Activity is hosting the context.
        Context context3 = context;
        boolean b1;
        // The loop ends at the first Activity found, at a wrapper that reports itself as its own
        // base (which would otherwise spin forever), or at the first context that is not a
        // wrapper.
        while (true) {
            if (context3 instanceof ContextWrapper) {
                if (context3 instanceof Activity) {
                    b1 = true;
                    break;
                }
                final Context baseContext = ((ContextWrapper) context3).getBaseContext();
                if (baseContext == context3) {
                    b1 = false;
                    break;
                }
                context3 = baseContext;
            } else {
                b1 = context3 instanceof Activity;
                break;
            }
        }
        // Starting an activity from a non-Activity context, such as an application or service
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        if (!b1) {
            putExtra.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A start failure such as ActivityNotFoundException or SecurityException becomes the same
        // toast and a false result.
        try {
            context.startActivity(putExtra);
            return true;
        } catch (RuntimeException ignored) {
            Toast.makeText(context, (int) R.string.im_video_play_error, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Opens a chat file by trying handlers in order: image preview dialog, video player, the
     * in-app detail page for files judged dangerous, an external viewer for a local URI, a
     * download dialog for a remote one, and finally the detail page. It returns false only when
     * the video player fails or, past the media cases, when the fragment has no container id.
     */
    public static boolean openFileAttachment(Fragment fragment, String uriString, String fileName, String mimeType, long fileId, String messageId) {
        int kind = FileShareUtils.getMediaKind(fileName, mimeType);

        boolean isUri = false;
        // Media kind 3 never counts as a usable URI, so it always skips both preview branches. For
        // any other kind, the scheme must be one of the four accepted ones.
        if (FileShareUtils.getMediaKind(fileName, mimeType) != 3) {
            String scheme = Uri.parse(uriString).getScheme();
            isUri = ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)
                    || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)
                    || "http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme);
        }

        if (kind == 1 && isUri) {
            ImagePreviewDialog.newInstance(uriString).show(fragment.getParentFragmentManager(), "popo-image-preview");
            return true;
        }
        if (kind == 2 && isUri) {
            return openVideoPlayer(fragment.requireContext(), uriString, fileName);
        }

        // Everything below opens in place, so a fragment without a container id returns false
        // here.
        int containerId = fragment.getId();
        if (containerId == View.NO_ID || containerId == 0) {
            return false;
        }
        // Files that FileShareUtils marks dangerous are never handed to another app; they go
        // straight to the detail page.
        if (FileShareUtils.isDangerousFile(fileName, mimeType)) {
            replaceFragment(fragment.getParentFragmentManager(), containerId,
                    AttachFragment.newInstance(fileId, uriString, fileName, mimeType, messageId),
                    "popo-file-detail", false);
            return true;
        }

        Uri uri = Uri.parse(uriString);
        boolean isHttp = "http".equalsIgnoreCase(uri.getScheme())
                || "https".equalsIgnoreCase(uri.getScheme());
        boolean isLocal = ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())
                || ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme());
        // A local file opens in an external viewer only if some activity resolves ACTION_VIEW for
        // its resolved MIME type. The probe and the launch intent are built the same way, with
        // ClipData and a read grant. If the launch throws, control reaches the web check, which is
        // false for local URIs, and then the detail page.
        if (isLocal) {
            Context ctx = fragment.requireContext();
            Intent probe = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, FileShareUtils.resolveMimeType(ctx, uri, fileName, mimeType))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            probe.setClipData(ClipData.newRawUri(fileName, uri));
            if (probe.resolveActivity(ctx.getPackageManager()) != null) {
                Context ctx2 = fragment.requireContext();
                Intent launch = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, FileShareUtils.resolveMimeType(ctx2, uri, fileName, mimeType))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                launch.setClipData(ClipData.newRawUri(fileName, uri));
                try {
                    ctx2.startActivity(launch);
                    return true;
                } catch (RuntimeException ignored) {
                    // Falls through to the remaining ways of opening the file.
                }
            }
        }
        // For http or https the probe runs against the URI of the cached file from
        // MediaCacheManager. If a viewer exists for that file, the download dialog takes over
        // fetching and opening.
        if (isHttp) {
            MediaCacheManager cache = MediaCacheManager.get(fragment.requireContext());
            RecallEvent ev = new RecallEvent(fileId, messageId, uriString, fileName);
            try {
                Uri cached = FileShareUtils.getFileUri(fragment.requireContext(), cache.fileFor(ev));
                Context ctx = fragment.requireContext();
                Intent probe = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(cached, FileShareUtils.resolveMimeType(ctx, cached, fileName, mimeType))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                probe.setClipData(ClipData.newRawUri(fileName, cached));
                if (probe.resolveActivity(ctx.getPackageManager()) != null) {
                    // The tag comes from message id, URI and file name, so a second tap on the
                    // same attachment finds the open dialog and shows no duplicate. For example, a
                    // hash of minus one gives the hex suffix ffffffff.
                    String tag = "popo-file-opening-" + Integer.toHexString(
                            (messageId + "\n" + uriString + "\n" + fileName).hashCode());
                    if (fragment.getParentFragmentManager().findFragmentByTag(tag) == null) {
                        FileDownloadDialog.newInstance(uriString, fileName, mimeType, containerId, fileId, messageId)
                                .show(fragment.getParentFragmentManager(), tag);
                    }
                    return true;
                }
            } catch (RuntimeException ignored) {
                // Falls back to the in-app file detail page.
            }
        }

        // Reached when no viewer resolves, when the cache lookup or probe throws, or when the
        // scheme is neither local nor web.
        replaceFragment(fragment.getParentFragmentManager(), containerId,
                AttachFragment.newInstance(fileId, uriString, fileName, mimeType, messageId),
                "popo-file-detail", false);
        return true;
    }

    /**
     * Pushes the user's profile page into this fragment's container. With no container id it shows
     * a toast and returns false.
     */
    public static boolean openProfilePage(Fragment fragment, String userId, String groupId, String senderName) {
        int containerId = fragment.getId();
        if (containerId == View.NO_ID || containerId == 0) {
            Toast.makeText(fragment.requireContext(), R.string.im_remote_no_active, Toast.LENGTH_SHORT).show();
            return false;
        }
        Fragment profile;
        // A non-empty group id is also stored in the profile's arguments, which newInstance has
        // already created, so the page receives the group it was opened from.
        if (groupId != null && !groupId.isEmpty()) {
            profile = UserProfileFragment.newInstance(2, userId, senderName);
            profile.requireArguments().putString("popo.source_group_id", groupId);
        } else {
            profile = UserProfileFragment.newInstance(2, userId, senderName);
        }
        replaceFragment(fragment.getParentFragmentManager(), containerId, profile, "popo-profile", false);
        return true;
    }

    /**
     * Returns the index where the code point ending just before end starts. That is normally end -
     * 1, but end - 2 when those two chars form a surrogate pair. For "a" followed by a
     * supplementary emoji (three chars) and end 3, it returns 1. End 1 gives 0 and end 0 gives -1,
     * so callers must check bounds.
     */
    public static int previousCodePointIndex(Editable editable, int end) {
        final int n = end - 1;
        int n2 = n;
        if (n > 0) {
            n2 = n;
            if (Character.isLowSurrogate(editable.charAt(n))) {
                n2 = n;
                if (Character.isHighSurrogate(editable.charAt(end - 2))) {
                    n2 = end - 2;
                }
            }
        }
        return n2;
    }

    /**
     * Writes the low 32 bits of value as four big-endian bytes at offset, dropping any higher
     * bits, so 0x123456789 writes 23 45 67 89. The array needs at least offset + 4 bytes.
     */
    public static void writeIntBigEndian(long value, byte[] out, int offset) {
        out[offset] = (byte) ((value >>> 24) & 0xFF);
        out[(offset + 1)] = (byte) ((value >>> 16) & 0xFF);
        out[(offset + 2)] = (byte) ((value >>> 8) & 0xFF);
        out[(offset + 3)] = (byte) (value & 0xFF);
    }

    /**
     * Rebuilds the row on every call: one centered, clickable TextView per tag, then the same list
     * and listener go to updateIndexView. When hidden or empty, the row is cleared, the index view
     * receives an empty list, and the row is set to GONE.
     */
    public static void populateTagRow(LinearLayout linearLayout, List list, boolean visible, ShareCallback listener) {
        linearLayout.removeAllViews();
        if (visible && !list.isEmpty()) {
            final int size = list.size();
            // More than 20 tags switch to a compact layout, with 10sp text in 16dp tall cells
            // instead of 11sp in 20dp. Exactly 20 tags still use the normal size, and every cell
            // is 22dp wide.
            final boolean manyTags = size > 20;
            for (Object o : list) {
                final String tag = (String) o;
                final Context context = linearLayout.getContext();
                final TextView textView = new TextView(context);
                textView.setGravity(Gravity.CENTER);
                textView.setText(tag);
                textView.setTextSize(2, manyTags ? 10f : 11f);
                textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                textView.setTextColor(ContextCompat.getColor(context, R.color.privacy_text));
                textView.setContentDescription(tag);
                textView.setOnClickListener(new ActionClickListener(listener, 4, tag));
                linearLayout.addView(textView, new LinearLayout.LayoutParams(dpToPx(context, 22), dpToPx(context, manyTags ? 16 : 20)));
            }
            updateIndexView(linearLayout, list, listener);
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            updateIndexView(linearLayout, Collections.emptyList(), listener);
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds an ACTION_PICK intent aimed at the package of the default gallery app, found through
     * CATEGORY_APP_GALLERY. It returns null when no gallery resolves, when its ResolveInfo lacks
     * activity info, or when that package has no activity for the pick intent with the given data
     * and type.
     */
    public static Intent createGalleryPickIntent(Context context, String mimeType, Uri uri, boolean allowMultiple) {
        final PackageManager packageManager = context.getPackageManager();
        final ResolveInfo galleryResolve = packageManager.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_GALLERY), PackageManager.MATCH_DEFAULT_ONLY);
        if (galleryResolve != null && galleryResolve.activityInfo != null) {
            final Intent gallery = new Intent(Intent.ACTION_PICK).setDataAndType(uri, mimeType).setPackage(galleryResolve.activityInfo.packageName).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (allowMultiple) {
                gallery.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            return gallery.resolveActivity(packageManager) != null ? gallery : null;
        }
        return null;
    }

    /**
     * True only when the error code's category is 4; the two message helpers below map that same
     * category to the gateway-disconnected text.
     */
    public static boolean isClientErrorStatus(ProtocolException protocolException) {
        return protocolException.code.category == 4;
    }

    /**
     * Filters the directory's members by a case-insensitive substring match on nickname or user
     * id. A null directory gives a new empty list and a blank query gives every member. The query
     * "an" matches both a nickname "Anna" and a user id "xan9".
     */
    public static ArrayList filterMembers(DirectoryState directoryState, String input) {
        if (directoryState == null) {
            return new ArrayList();
        }
        // Locale.ROOT keeps lower-casing independent of the device language, so a query keeps its
        // meaning under locales with special case rules such as Turkish.
        final String lowerCase = input.trim().toLowerCase(Locale.ROOT);
        final List members = directoryState.items;
        if (lowerCase.isEmpty()) {
            return toDisplayItems(members);
        }
        final ArrayList arrayList = new ArrayList();
        for (Object o : toDisplayItems(members)) {
            final ProfileSnapshot profileSnapshot = (ProfileSnapshot) o;
            if (!profileSnapshot.nickname.toLowerCase(Locale.ROOT).contains(lowerCase) && !profileSnapshot.userId.toLowerCase(Locale.ROOT).contains(lowerCase)) {
                continue;
            }
            arrayList.add(profileSnapshot);
        }
        return arrayList;
    }

    /**
     * Counts code points after trimming, not chars. " a " gives 1 and fails, "ab" passes, and a
     * single emoji stored as a surrogate pair counts as 1 and fails.
     */
    public static boolean hasMinimumSearchLength(String s) {
        final String trim = s.trim();
        return trim.codePointCount(0, trim.length()) >= 2;
    }

    /**
     * Shows a bottom dialog with one row per option and a cancel row. Each option row is 54dp tall
     * and followed by a 1px separator, and its click task receives the dialog, the callback and
     * the option's index. An 8dp divider and a 56dp cancel row follow, and the cancel row runs a
     * DeferredAction built on the dialog. Back cancels the dialog.
     */
    public static void showBottomActionSheet(Context context, CharSequence[] array, String cancelText, StatusCallback callback) {
        final Dialog dialog = new Dialog(context);
        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundResource(R.drawable.pref_card_background);
        for (int i = 0; i < array.length; ++i) {
            linearLayout.addView(createTextButton(context, array[i], new CallbackTask(dialog, callback, i, 4)), new LinearLayout.LayoutParams(-1, Math.round(54.0f * context.getResources().getDisplayMetrics().density)));
            final View view = new View(context);
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.pref_section_fill));
            linearLayout.addView(view, new LinearLayout.LayoutParams(-1, 1));
        }
        final View view2 = new View(context);
        view2.setBackgroundColor(ContextCompat.getColor(context, R.color.pref_divider));
        linearLayout.addView(view2, new LinearLayout.LayoutParams(-1, Math.round(8.0f * context.getResources().getDisplayMetrics().density)));
        linearLayout.addView(createTextButton(context, cancelText, new DeferredAction(18, dialog)), new LinearLayout.LayoutParams(-1, Math.round(56.0f * context.getResources().getDisplayMetrics().density)));
        dialog.setContentView(linearLayout);
        dialog.setCancelable(true);
        // The window gets a transparent background so only the layout's own background shows. It
        // is full width at the bottom, uses the sheet animation style, and dims whatever is behind
        // it to 45%.
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setLayout(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.ImBottomSheetAnimation);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            final WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.45f;
            window.setAttributes(attributes);
        }
        dialog.show();
    }

    /**
     * Inflates the conversation menu as a focusable 156dp popup. The clear, delete and settings
     * rows are enabled per ImFacade and run a ConversationMenuAction with codes 1, 2 and 3.
     * Nothing happens when the fragment is not added.
     */
    public static void showMoreMenu(Fragment fragment, View anchor) {
        if (!fragment.isAdded()) {
            return;
        }
        final View inflate = LayoutInflater.from(anchor.getContext()).inflate(R.layout.im_conversation_menu, null, false);
        final PopupWindow popupWindow = new PopupWindow(inflate, Math.round(156.0f * anchor.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(Math.round(8.0f * anchor.getResources().getDisplayMetrics().density));
        bindMenuItem(inflate.findViewById(R.id.im_menu_clear), ImFacade.isClearEnabled(), popupWindow, new ConversationMenuAction(1, fragment));
        bindMenuItem(inflate.findViewById(R.id.im_menu_delete), ImFacade.isDeleteEnabled(), popupWindow, new ConversationMenuAction(2, fragment));
        bindMenuItem(inflate.findViewById(R.id.im_menu_settings), ImFacade.isSettingsEnabled(), popupWindow, new ConversationMenuAction(3, fragment));
        // The x offset puts the popup's right edge 4dp inside the anchor's right edge. At density
        // 2, a 312px popup under a 96px anchor gets -312 + 96 - 8 = -224.
        popupWindow.showAsDropDown(anchor, -popupWindow.getWidth() + anchor.getWidth() - Math.round(4.0f * anchor.getResources().getDisplayMetrics().density), 0);
    }

    /**
     * The contacts tab's header menu, dropped under its action button as the conversation list's
     * menu is (showMoreMenu): add a friend by username (destination 8) or start a group chat, each
     * offered only while the server's capabilities allow it.
     */
    public static void showMenu(Fragment fragment, View anchor) {
        if (!fragment.isAdded()) {
            return;
        }
        final Context context = anchor.getContext();
        final LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundResource(R.drawable.bg_menu);
        menu.setPadding(0, dpToPx(context, 4), 0, dpToPx(context, 4));
        // Focusable, with a transparent background so that outside touches dismiss it.
        final PopupWindow popupWindow = new PopupWindow(menu, dpToPx(context, 156), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setElevation(dpToPx(context, 8));
        final TextView addFriend = createMenuRow(menu, R.string.header_notice_add_friend);
        // A capability check that fails leaves the row visible but disabled and dimmed by
        // bindMenuItem, rather than removing it.
        bindMenuItem(addFriend, ImFacade.canAddFriend(), popupWindow,
                () -> fragment.startActivity(PopoNavigationActivity.intentForDestination(fragment.requireContext(), 8)));
        final TextView createGroup = createMenuRow(menu, R.string.create_group);
        bindMenuItem(createGroup, ImFacade.canCreateGroup(), popupWindow, () -> openCreateGroupPage(fragment));
        // Same placement as showMoreMenu: the popup's right edge sits 4dp inside the anchor's
        // right edge.
        popupWindow.showAsDropDown(anchor, -popupWindow.getWidth() + anchor.getWidth() - dpToPx(context, 4), 0);
    }

    /** A row of a header menu, laid out as those of R.layout.im_conversation_menu. */
    public static TextView createMenuRow(LinearLayout menu, int textResId) {
        // Rows are 48dp tall and span the menu width, with 16dp side padding and 15sp text. The
        // row is added to the menu before it is returned, so the caller only binds its click.
        final Context context = menu.getContext();
        final TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dpToPx(context, 16), 0, dpToPx(context, 16), 0);
        row.setText(textResId);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        row.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.msg_text));
        row.setClickable(true);
        row.setFocusable(true);
        menu.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 48)));
        return row;
    }

    /**
     * Maps a notice status to a role label: 2 owner, 3 transfer, 4 admin, 5 unknown role. Any
     * other value, including 0 or 1, gets the plain member label.
     */
    public static int getRoleLabelRes(SocialNotice data) {
        final int status = data.status;
        if (status == 2) {
            return R.string.im_group_role_owner;
        }
        if (status == 3) {
            return R.string.im_group_role_transfer;
        }
        if (status == 4) {
            return R.string.im_group_role_admin;
        }
        if (status == 5) {
            return R.string.im_group_role_unknown;
        }
        return R.string.im_directory_role_member;
    }

    /**
     * Starts a transaction with reordering allowed and custom animations given in the order enter,
     * exit, pop-enter, pop-exit.
     */
    public static FragmentTransaction createAnimatedTransaction(FragmentManager fragmentManager, boolean pushStyle) {
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setReorderingAllowed(true);
        // pushStyle changes only the enter and pop-exit animators; the exit and pop-enter ones are
        // the same either way.
        final int n = pushStyle ? R.animator.im_slide_right : R.animator.im_slide_left_exit;
        fragmentTransaction.setCustomAnimations(pushStyle ? R.animator.im_slide_left : R.animator.im_subpage_pop_exit,
                R.animator.im_slide_center, R.animator.im_subpage_pop_enter, n);
        return fragmentTransaction;
    }

    /**
     * Reads four bytes at n as an unsigned big-endian value. Masking with 0xFF stops sign
     * extension, so FF 00 00 01 gives 4278190081 instead of a negative number. The array needs n +
     * 4 bytes.
     */
    public static long readBigEndianUint32(int n, byte[] array) {
        return (long) (array[n] & 0xFF) << 24
                | (long) (array[(n + 1)] & 0xFF) << 16
                | (long) (array[(n + 2)] & 0xFF) << 8
                | (long) (array[(n + 3)] & 0xFF);
    }

    // Walks the boxes inside moov, collecting the time fields of mvhd, tkhd and mdhd.
    public static boolean parseMp4Boxes(byte[] data, long offset, long end, long base, ArrayList out, int depth) {
        long position = offset;
        boolean found = false;

        // Stops once fewer than 8 bytes, the smallest box header, remain before end. A header that
        // does not fit inside end or the array fails the whole walk.
        while (position + 8L <= end) {
            final BoxHeader box = readBoxHeader(end, data, (int) position);
            if (box == null) {
                return false;
            }

            final String type = readFourCc((int) position + 4, data);
            final long payloadOffset = position + box.headerSize;
            // position moves past the whole box before the type checks. Each branch's continue
            // therefore steps to the next sibling, and the current box's end becomes the bound for
            // reading or descending.
            position += box.size;

            // Boxes recognised by depth: inside moov (depth 0) mvhd and trak, inside trak (1) tkhd
            // and mdia, inside mdia (2) mdhd. Other boxes are stepped over unread. A time box with
            // too little payload or an unknown version fails the walk.
            if (depth == 0 && "mvhd".equals(type)) {
                if (readMp4TimeBox(data, payloadOffset, position, base, out)) {
                    found = true;
                } else {
                    return false;
                }
                continue;
            }

            if (depth == 0 && "trak".equals(type)) {
                // A nested walk that fails, including one that reads no time box directly inside
                // its box, makes the parent fail too.
                if (!parseMp4Boxes(data, payloadOffset, position, base, out, 1)) {
                    return false;
                }
                continue;
            }

            if (depth == 1 && "tkhd".equals(type)) {
                if (readMp4TimeBox(data, payloadOffset, position, base, out)) {
                    found = true;
                } else {
                    return false;
                }
                continue;
            }

            if (depth == 1 && "mdia".equals(type)) {
                if (!parseMp4Boxes(data, payloadOffset, position, base, out, 2)) {
                    return false;
                }
                continue;
            }

            if (depth == 2 && "mdhd".equals(type)) {
                if (readMp4TimeBox(data, payloadOffset, position, base, out)) {
                    found = true;
                } else {
                    return false;
                }
            }
        }

        // Overshooting end fails, and a leftover of 8 or more bytes fails, but a tail of 1 to 7
        // bytes is tolerated. Otherwise the result says whether a time box was read directly at
        // this depth, so at depth 0 it depends on mvhd alone.
        if (position > end) {
            return false;
        } else if (position < end && end - position >= 8L) {
            return false;
        } else {
            return found;
        }
    }

    /**
     * Builds a centered 16sp text row that runs r through RunnableClickListener. When the theme
     * resolves selectableItemBackground, that background gives the row the platform press
     * feedback.
     */
    public static TextView createTextButton(Context context, CharSequence text, Runnable r) {
        final TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textView.setTextColor(ContextCompat.getColor(context, R.color.msg_text));
        textView.setTextSize(2, 16.0f);
        final TypedValue outValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
            textView.setBackgroundResource(outValue.resourceId);
        }
        textView.setClickable(true);
        textView.setFocusable(true);
        textView.setOnClickListener(new RunnableClickListener(r, 3));
        return textView;
    }

    /**
     * Formats baseResId with value. The extra-count string is appended only for extraValue above
     * 0; with 0 or a negative value the base text comes back alone.
     */
    public static String buildCountLabel(Context context, int baseResId, int value, int extraValue) {
        String s = context.getString(baseResId, value);
        if (extraValue > 0) {
            s = s + context.getString(R.string.im_group_card_display_extra, extraValue);
        }
        return s;
    }

    /**
     * Only entries of type 1 that belong to a group are added. An id already in the map is kept, so the first
     * occurrence wins and insertion order stays.
     */
    public static void putVisibleGroups(LinkedHashMap map, List list) {
        for (Object o : list) {
            final SyncRequestKey groupSummary = (SyncRequestKey) o;
            if (groupSummary.type != 1 || groupSummary.groupId == null) {
                continue;
            }
            final String groupId = groupSummary.groupId;
            // Each kept entry becomes a snapshot of group id, name and avatar URL, with the last
            // two fields null.
            final ProfileSnapshot snapshot = new ProfileSnapshot(groupId, groupSummary.name, groupSummary.avatarUrl, null, null);
            if (!map.containsKey(groupId)) {
                map.put(groupId, snapshot);
            }
        }
    }

    /**
     * Records the two time fields that follow the version and flags of a full box such as mvhd,
     * tkhd or mdhd. Version 0 holds 32-bit creation and modification times at payload offsets 4
     * and 8; version 1 holds 64-bit ones at 4 and 12. Each entry stores base plus the in-buffer
     * offset, which is the field's position in the file, and its width. For base 1000 and a
     * version-0 payload at 16, the entries are 1020 and 1024, four bytes each.
     */
    public static boolean readMp4TimeBox(byte[] data, long offset, long end, long base, ArrayList out) {
        int index = (int) offset;
        // Fails when the payload starts outside the array or is empty. Version 0 needs 12 payload
        // bytes, version 1 needs 20, and any other version fails.
        if (index >= 0 && index < data.length && offset < end) {
            int version = data[index] & 0xFF;
            if (version == 0) {
                if (offset + 12 <= end) {
                    out.add(new TimedValue(base + offset + 4, 4));
                    out.add(new TimedValue(base + offset + 8, 4));
                    return true;
                }
            } else if (version == 1 && offset + 20 <= end) {
                out.add(new TimedValue(base + offset + 4, 8));
                out.add(new TimedValue(base + offset + 12, 8));
                return true;
            }
        }
        return false;
    }

    /**
     * Captures the view's current padding and the overlay from addColorOverlay and hands both,
     * with extraInsets, to an InsetsPaddingListener. It then asks for an insets pass, so a view
     * that is already attached gets one without waiting for the next dispatch.
     */
    public static void applyWindowInsetPadding(View view, int topColorResId, int bottomColorResId, boolean extraInsets) {
        final int paddingLeft = view.getPaddingLeft();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingBottom = view.getPaddingBottom();
        final OverlayHolder overlay = addColorOverlay(view, topColorResId, bottomColorResId);
        final InsetsPaddingListener listener = new InsetsPaddingListener(extraInsets, overlay, paddingLeft, paddingTop, paddingRight, paddingBottom);
        ViewCompat.setOnApplyWindowInsetsListener(view, listener);
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Makes the system bars see-through and sets icon color: darkText and darkNavigationText ask
     * for dark icons on the status and navigation bars. Bar colors are set here only below API 35.
     */
    public static void setSystemBarsAppearance(Window window, boolean darkText, boolean darkNavigationText) {
        WindowStyle.prepareWindow(window);
        if (Build.VERSION.SDK_INT < 35) {
            // Dark status icons exist from API 23 and dark navigation icons from API 26. Below
            // those levels, a bar that asks for dark icons is painted black so its light icons
            // stay readable; otherwise the bar is transparent.
            window.setStatusBarColor((!darkText || Build.VERSION.SDK_INT >= 23) ? Color.TRANSPARENT : Color.BLACK);
            window.setNavigationBarColor((!darkNavigationText || Build.VERSION.SDK_INT >= 26) ? Color.TRANSPARENT : Color.BLACK);
            // From API 29 the system may add a contrast scrim behind transparent bars; turning
            // enforcement off keeps them fully transparent.
            if (Build.VERSION.SDK_INT >= 29) {
                window.setStatusBarContrastEnforced(false);
                window.setNavigationBarContrastEnforced(false);
            }
        }
        final View decorView = window.getDecorView();
        // The compat controller picks the bar-appearance calls the running API level has.
        final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
        // The compat controller applies these flags through whichever mechanism the running API
        // level offers.
        controller.setAppearanceLightStatusBars(darkText);
        controller.setAppearanceLightNavigationBars(darkNavigationText);
    }

    public static void applyThemeSystemBars(Activity activity) {
        // A surface with luminance of at least 0.5 counts as light and gets dark bar icons. White,
        // at luminance 1.0, gets dark icons, while a dark grey near 0.05 gets light ones.
        final boolean b = ColorUtils.calculateLuminance(ContextCompat.getColor(activity, R.color.pref_surface)) >= 0.5;
        setSystemBarsAppearance(activity.getWindow(), b, b);
    }

    /**
     * Sets a ripple background whose resting color is pref_surface when flag is set and
     * msg_peer_bg otherwise, with msg_action_menu_pressed as the ripple color.
     */
    public static void setRippleBackground(ViewGroup viewGroup, boolean flag) {
        final Context context = viewGroup.getContext();
        final int b = ContextCompat.getColor(context, flag ? R.color.pref_surface : R.color.msg_peer_bg);
        final int b2 = ContextCompat.getColor(context, R.color.msg_action_menu_pressed);
        // The opaque white mask only limits the ripple to the view's bounds; its color never
        // shows.
        final RippleDrawable rippleDrawable = new RippleDrawable(ColorStateList.valueOf(b2), new ColorDrawable(b), new ColorDrawable(Color.WHITE));
        viewGroup.setBackground(rippleDrawable);
    }

    public static OverlayHolder addColorOverlay(View view, int topColorResId, int bottomColorResId) {
        // A resource id of 0 gives a transparent color for that line instead of a resource lookup.
        final int topLineColor =
                (topColorResId == 0) ? Color.TRANSPARENT : ContextCompat.getColor(view.getContext(), topColorResId);
        final int bottomLineColor =
                (bottomColorResId == 0) ? Color.TRANSPARENT : ContextCompat.getColor(view.getContext(), bottomColorResId);

        final OverlayItem twoColorBarDrawable = new OverlayItem(topLineColor, bottomLineColor);
        final OverlayLayoutListener layoutChangeListener = new OverlayLayoutListener(2, twoColorBarDrawable);

        // The drawable is drawn through the view's overlay, above its content, and the layout
        // listener is registered alongside it. The bounds set now use the current size, which is 0
        // by 0 before the first layout. The returned holder keeps view, drawable and listener
        // together.
        view.getOverlay().add(twoColorBarDrawable);
        view.addOnLayoutChangeListener(layoutChangeListener);
        twoColorBarDrawable.setBounds(0, 0, view.getWidth(), view.getHeight());

        return new OverlayHolder(view, twoColorBarDrawable, layoutChangeListener);
    }

    /**
     * True only for a video call in the ACTIVE state; an audio call, or a video call in any other
     * state, gives false.
     */
    public static boolean isActiveVideo(MediaKind mediaKind, CallState callState) {
        return mediaKind == MediaKind.VIDEO && callState == CallState.ACTIVE;
    }

    /**
     * Enables or disables the item and dims a disabled one to 45% alpha. A disabled view delivers
     * no clicks, so the PopupClickListener only runs for enabled items.
     */
    public static void bindMenuItem(View view, boolean b, PopupWindow popupWindow, Runnable runnable) {
        view.setEnabled(b);
        view.setAlpha(b ? 1.0f : 0.45f);
        view.setOnClickListener(new PopupClickListener(view, popupWindow, runnable, 1));
    }

    /**
     * A plain view with a rounded-rectangle background in msg_action_menu_text, its corner radius
     * n dp; its size comes from the caller's layout params.
     */
    public static View createRoundedPlaceholder(final Context context, final int n) {
        final View view = new View(context);
        final GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.msg_action_menu_text));
        background.setCornerRadius((float) dpToPx(context, n));
        view.setBackground(background);
        return view;
    }

    // Reads an MP4 box header; a size of 1 means a 64-bit size follows, 0 means up to the end.
    public static BoxHeader readBoxHeader(long end, byte[] data, int offset) {
        // The header needs 8 bytes inside both the array and end. A 64-bit size is accepted only
        // when its upper 32 bits are zero: a largesize of 00 00 00 00 00 01 23 45 gives size
        // 0x12345 with a 16-byte header, while any higher bit set fails.
        if (offset >= 0 && offset + 8 <= data.length && offset + 8L <= end) {
            long size = readBigEndianUint32(offset, data);
            int headerSize = 8;

            if (size == 1L) {
                if (offset + 16 > data.length || readBigEndianUint32(offset + 8, data) != 0L) {
                    return null;
                }
                size = readBigEndianUint32(offset + 12, data);
                headerSize = 16;
            } else if (size == 0L) {
                size = end - offset;
            }

            // The size must at least cover the header, so a declared 2 to 7 fails, and the box
            // must end within both end and the array.
            if (size >= headerSize) {
                final long boxEnd = offset + size;
                if (boxEnd <= end && boxEnd <= data.length) {
                    return new BoxHeader(size, headerSize);
                }
            }
        }
        return null;
    }

    /**
     * Allows a role change only for a viewer who can manage mutes and is not the member in
     * question. Ranks are owner 2, admin 1 and anyone else 0, and the viewer must strictly outrank
     * the target role. An admin may set the member role but not admin or owner; an owner may set
     * admin but not owner.
     */
    public static boolean canChangeMemberRole(GroupState state, String memberUserId, MemberRole targetRole) {
        if (!state.canManageMute || state.viewerId.equals(memberUserId)) {
            return false;
        }
        final GroupMembership membership = state.membership;
        final MemberRole owner = MemberRole.OWNER;
        final MemberRole admin = MemberRole.ADMIN;
        int myRank = (membership.role == owner ? 2 : (membership.role == admin ? 1 : 0));
        int targetRank = (targetRole == owner ? 2 : (targetRole == admin ? 1 : 0));
        return myRank > targetRank;
    }

    // Locates the moov box of a plain MP4 file and collects the file offsets of its time fields.
    public static ArrayList extractMoovBox(RandomAccessFile randomAccessFile, long fileLength) throws IOException {
        byte[] moovBytes = null;
        long offset = 0L;
        boolean hasFtyp = false;
        int boxCount = 0;
        long moovOffset = 0L;
        long boxSize;

        // Scans top-level boxes from the start of the file and gives up with null after 64 of
        // them. Each pass reads at most a 16-byte header, enough for a 64-bit size.
        for (; offset + 8L <= fileLength; offset += boxSize) {
            if (++boxCount > 64) {
                return null;
            }

            long size = fileLength - offset;
            int headerLength = (int) Math.min(16L, size);
            if (headerLength < 1 || headerLength > 2097152) {
                throw new IOException("invalid length");
            }
            byte[] header = new byte[headerLength];
            randomAccessFile.seek(offset);
            randomAccessFile.readFully(header);

            int headerSize = 8;
            BoxHeader box;
            parse: {
                if (headerLength >= 8) {
                    long declaredSize = readBigEndianUint32(0, header);
                    if (declaredSize == 1L) {
                        if (headerLength < 16 || readBigEndianUint32(8, header) != 0L) {
                            box = null;
                            break parse;
                        }
                        size = readBigEndianUint32(12, header);
                        headerSize = 16;
                    } else if (declaredSize != 0L) {
                        size = declaredSize;
                    }
                    if (size >= headerSize && offset + size <= fileLength) {
                        box = new BoxHeader(size, headerSize);
                    } else {
                        box = null;
                    }
                } else {
                    box = null;
                }
            }

            String boxType = readFourCc(4, header);
            if (box == null || boxType == null) {
                return null;
            }
            // The first box must be ftyp; any other type at offset 0 makes the file unsupported.
            if (offset == 0L && !"ftyp".equals(boxType)) {
                return null;
            }
            if ("ftyp".equals(boxType)) {
                hasFtyp = true;
            }
            // Fragmented files are not supported.
            if ("moof".equals(boxType) || "mfra".equals(boxType)) {
                return null;
            }
            boolean isMoov = "moov".equals(boxType);
            boxSize = box.size;
            // Only one moov is accepted, sized from 32 bytes to 2 MiB. It is read whole into
            // memory, and its file offset is kept as the base for recorded positions.
            if (isMoov) {
                if (moovBytes != null || boxSize < 32L || boxSize > 2097152L) {
                    return null;
                }
                int moovLength = (int) boxSize;
                if (moovLength < 1 || moovLength > 2097152) {
                    throw new IOException("invalid length");
                }
                moovBytes = new byte[moovLength];
                randomAccessFile.seek(offset);
                randomAccessFile.readFully(moovBytes);
                moovOffset = offset;
            }
        }

        // After the scan, ftyp and moov must both have been seen, and at most 7 trailing bytes may
        // remain. The moov header is parsed again from the buffer and its children are walked from
        // just after it. An empty result returns null, as any failure does.
        if (hasFtyp && moovBytes != null && offset <= fileLength) {
            if (offset < fileLength && fileLength - offset >= 8L) {
                return null;
            }
            BoxHeader moovBox = readBoxHeader(moovBytes.length, moovBytes, 0);
            if (moovBox != null && "moov".equals(readFourCc(4, moovBytes))) {
                ArrayList entries = new ArrayList();
                if (!parseMp4Boxes(moovBytes, moovBox.headerSize, moovBytes.length, moovOffset, entries, 0)) {
                    return null;
                }
                return entries.isEmpty() ? null : entries;
            }
        }
        return null;
    }

    /**
     * Commits asynchronously with the animations from createAnimatedTransaction; pushStyle selects
     * which enter and pop-exit pair is used.
     */
    public static void replaceFragment(FragmentManager fragmentManager, int containerViewId, Fragment fragment, String tag, boolean pushStyle) {
        final FragmentTransaction fragmentTransaction = createAnimatedTransaction(fragmentManager, pushStyle);
        // The fragment gets no tag of its own; the tag argument only names the back-stack entry,
        // so findFragmentByTag will not find the fragment by it.
        fragmentTransaction.replace(containerViewId, fragment, null);
        // addToBackStack throws IllegalStateException when the transaction may not join the back stack.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Acts only when the layout is a DirectoryInitialIndexView; any other LinearLayout is left
     * untouched.
     */
    public static void updateIndexView(LinearLayout linearLayout, List list, ShareCallback listener) {
        if (linearLayout instanceof DirectoryInitialIndexView) {
            final DirectoryInitialIndexView directoryInitialIndexView = (DirectoryInitialIndexView) linearLayout;
            // The pending preview, a showing popup and the current selection (reset to -1) are
            // cleared before the new items are stored, so nothing from the old list stays
            // selected.
            directoryInitialIndexView.previewValue = null;
            if (directoryInitialIndexView.popup.isShowing()) {
                directoryInitialIndexView.popup.dismiss();
            }
            if (directoryInitialIndexView.currentIndex != -1) {
                directoryInitialIndexView.currentIndex = -1;
            }
            directoryInitialIndexView.items = ListUtils.unmodifiableCopy(list);
            directoryInitialIndexView.listener = listener;
            // The index reacts to taps only while it has entries.
            directoryInitialIndexView.setClickable(!list.isEmpty());
        }
    }

    /**
     * Replaces the layout's children with 8 placeholder rows, each 60dp tall, holding a 44dp
     * square with 8dp corners and a 15dp tall bar 12dp to its right.
     */
    public static void showLoadingSkeleton(LinearLayout linearLayout) {
        final Context context = linearLayout.getContext();
        linearLayout.removeAllViews();
        for (int i = 0; i < 8; ++i) {
            final LinearLayout linearLayout2 = new LinearLayout(context);
            linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout2.setPadding(dpToPx(context, 16), dpToPx(context, 8), dpToPx(context, 32), dpToPx(context, 8));
            linearLayout2.addView(createRoundedPlaceholder(context, 8), new LinearLayout.LayoutParams(dpToPx(context, 44), dpToPx(context, 44)));
            final View roundedPlaceholder = createRoundedPlaceholder(context, 4);
            // Rows 0, 3 and 6 get a 142dp bar and the others a 98dp one.
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(context, (i % 3 == 0) ? 142 : 98), dpToPx(context, 15));
            layoutParams.leftMargin = dpToPx(context, 12);
            linearLayout2.addView(roundedPlaceholder, layoutParams);
            linearLayout.addView(linearLayout2, new LinearLayout.LayoutParams(-1, dpToPx(context, 60)));
        }
        linearLayout.setContentDescription(context.getString(R.string.im_directory_skeleton_content_desc));
    }

    // Decodes the image downsampled to at most 4096 px per side and applies its EXIF orientation.
    public static Bitmap loadOrientedBitmap(Context context, Uri uri) throws IOException {
        // The URI is opened three times, for bounds only, for decoding and for EXIF, since each
        // reader consumes its stream. A null stream or a zero dimension throws IOException.
        final ContentResolver contentResolver = context.getContentResolver();
        final BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
        bitmapFactoryOptions.inJustDecodeBounds = true;
        try (InputStream openInputStream = contentResolver.openInputStream(uri)) {
            if (openInputStream == null) {
                throw new IOException("Image is unavailable");
            }
            BitmapFactory.decodeStream(openInputStream, null, bitmapFactoryOptions);
        }
        if (bitmapFactoryOptions.outWidth < 1 || bitmapFactoryOptions.outHeight < 1) {
            throw new IOException("Image cannot be decoded");
        }
        final BitmapFactory.Options bitmapFactoryOptions2 = new BitmapFactory.Options();
        bitmapFactoryOptions2.inSampleSize = 1;
        // inSampleSize doubles while the longer side divided by it exceeds 4096. A 12000px side
        // tries 1 (12000) and 2 (6000) and stops at 4 (3000); a side of exactly 4096px keeps 1.
        for (int n = Math.max(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight); n / bitmapFactoryOptions2.inSampleSize > 4096; bitmapFactoryOptions2.inSampleSize *= 2) {
        }
        bitmapFactoryOptions2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decodeStream;
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            if (inputStream == null) {
                throw new IOException("Image is unavailable");
            }
            decodeStream = BitmapFactory.decodeStream(inputStream, null, bitmapFactoryOptions2);
        }
        if (decodeStream == null) {
            throw new IOException("Image cannot be decoded");
        }
        // Orientation defaults to 1, meaning no change, when the stream is null or the EXIF read
        // throws.
        int exifInterfaceTagConstant = 1;
        try (InputStream openInputStream2 = contentResolver.openInputStream(uri)) {
            if (openInputStream2 != null) {
                exifInterfaceTagConstant = new ExifInterface(openInputStream2).getAttributeInt("Orientation", 1);
            }
        } catch (IOException ex) {
            // Unreadable EXIF data leaves the image unrotated.
        }
        final Matrix matrix = new Matrix();
        Bitmap bitmap;
        // EXIF values 2 to 8 are handled as horizontal mirror, 180 rotation, vertical flip,
        // transpose, 90 rotation, transverse and -90 rotation. Value 1 and any unknown value keep
        // the decoded bitmap as is.
        switch (exifInterfaceTagConstant) {
            case 2:
                matrix.setScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 3:
                matrix.setRotate(180.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 4:
                matrix.setScale(1.0f, -1.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 5:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 6:
                matrix.setRotate(90.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 7:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            case 8:
                matrix.setRotate(-90.0f);
                bitmap = Bitmap.createBitmap(decodeStream, 0, 0, decodeStream.getWidth(), decodeStream.getHeight(), matrix, true);
                break;
            default:
                bitmap = decodeStream;
                break;
        }
        // The decoded source is recycled only when a transformed copy replaced it, so the returned
        // bitmap is never a recycled one.
        if (bitmap != decodeStream && !decodeStream.isRecycled()) {
            decodeStream.recycle();
        }
        return bitmap;
    }

    /**
     * Converts dp to pixels with rounding: 16dp at density 2.75 is 44px, and 1dp at 0.75 rounds up
     * to 1px.
     */
    public static int dpToPx(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    // Encodes the contents as a square QR code bitmap of the given size.
    public static Bitmap encodeQrBitmap(int size, String contents) throws WriterException {
        // Sizes below 128 or above 2048 pixels throw IllegalArgumentException before any encoding.
        if (size < 128 || size > 2048) throw new IllegalArgumentException("QR bitmap size is invalid");
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // UTF-8 lets non-ASCII text be encoded, level M allows recovery from about 15% damage, and
        // the quiet zone is two modules wide.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 2);
        // Empty contents throw IllegalArgumentException; the matrix is at least size x size.
        BitMatrix output = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, size, size, hints);

        // Pixels fill row by row, opaque black for set modules and opaque white otherwise, and go
        // into an ARGB_8888 bitmap in one setPixels call. Only the top-left size by size part of
        // the matrix is read.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            int offset = y * size;
            for (int x = 0; x < size; x++) {
                pixels[offset + x] = output.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 88 into a new, uniquely named file in the avatar
     * folder of the app cache, creating the folder first when it is missing.
     */
    public static File saveAvatarToCache(Context context, Bitmap bitmap) throws IOException {
        File avatarDir = new File(context.getCacheDir(), "melnobex/avatar");
        if (!avatarDir.isDirectory() && !avatarDir.mkdirs()) {
            throw new IOException("Avatar cache directory cannot be created");
        }
        File file = File.createTempFile("avatar-", ".jpg", avatarDir);
        try {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                // compress reports failure by returning false, not by throwing. That case, and any
                // IOException while writing or closing, deletes the new file before the exception
                // is rethrown.
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, fileOutputStream)) {
                    throw new IOException("Avatar cannot be encoded");
                }
            }
            return file;
        } catch (IOException e2) {
            file.delete();
            throw e2;
        }
    }

    /**
     * Specific error codes map to their own messages first. The rest go by category: category 3,
     * NOT_INITIALIZED and CANCELLED give the unavailable text, category 4 gives the
     * gateway-disconnected text, and everything else gives the generic failure text.
     */
    public static int getErrorMessageRes(ProtocolException protocolException) {
        final ErrorCode code = protocolException.code;
        if (code == ErrorCode.NOTICE_NOT_FOUND) {
            return R.string.im_group_member_not_found;
        }
        if (code == ErrorCode.PROFILE_NOT_FOUND) {
            return R.string.im_user_card_invalid;
        }
        if (code == ErrorCode.RATE_LIMITED) {
            return R.string.im_rate_limited;
        }
        if (code == ErrorCode.FRIEND_RELATION_EXISTS) {
            return R.string.im_friend_relation_exists;
        }
        if (code == ErrorCode.INVALID_ARGUMENT) {
            return R.string.im_directory_invalid;
        }
        final int category = code.category;
        return (category == 3 || code == ErrorCode.NOT_INITIALIZED || code == ErrorCode.CANCELLED) ? R.string.im_unavailable
                : ((category == 4) ? R.string.im_gateway_disconnected : R.string.im_operation_failed);
    }

    /**
     * Messages for file sending. NOT_INITIALIZED and CANCELLED give the send-failed text. A
     * disabled SDK or user, or category 3, gives the unavailable text, category 4 gives gateway
     * disconnected, and anything else gives upload failed.
     */
    public static int getFailureMessageRes(ProtocolException protocolException) {
        final ErrorCode code = protocolException.code;
        if (code != ErrorCode.NOT_INITIALIZED && code != ErrorCode.CANCELLED) {
            if (code == ErrorCode.SDK_DISABLED || code == ErrorCode.USER_DISABLED) {
                return R.string.im_unavailable;
            }
            final int category = code.category;
            return (category == 3) ? R.string.im_unavailable
                    : ((category == 4) ? R.string.im_gateway_disconnected : R.string.im_upload_failed);
        } else {
            return R.string.im_file_send_failed;
        }
    }

    /**
     * Uses binary units: 1048576 bytes make 1 MB and 1024 make 1 KB. Exact megabyte multiples
     * print as integers, such as "3 MB". Other values get one decimal in the default locale, so
     * 1572864 gives "1.5 MB" and 1536 gives "1.5 KB", with a comma separator in some locales. Just
     * below 1 MB, 1048575 rounds to "1024.0 KB", and anything under 1024 prints as whole bytes.
     */
    public static String formatFileSize(long bytes) {
        if (bytes >= 1048576L) {
            final long n = bytes / 1048576L;
            if (bytes % 1048576L == 0L) {
                return n + " MB";
            }
            return String.format(Locale.getDefault(), "%.1f MB", bytes / 1048576.0);
        } else if (bytes >= 1024L) {
            return String.format(Locale.getDefault(), "%.1f KB", bytes / 1024.0);
        } else {
            return bytes + " B";
        }
    }

    /**
     * ISO-8859-1 maps each byte to exactly one char, so a box type compares byte for byte with
     * literals such as "moov". An offset range outside the array gives null.
     */
    public static String readFourCc(int n, byte[] array) {
        if (n >= 0 && n + 4 <= array.length) {
            return new String(array, n, 4, StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
