/*
 * Routes the outcomes of the conversation screen's pickers, camera launches, permission requests,
 * status choices and fragment results back into a ConversationFragment. One class serves every
 * callback. Each instance is built with the fragment and a kind number, and each callback method
 * switches on that kind, so an instance is only meaningful for the callback type its kind belongs
 * to. Gallery and camera launches set the fragment's pendingMediaCapture flag, and the matching
 * media results clear it before sending. Selection changes on the message adapter go through
 * updateSelection, which also redraws the affected rows.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.chat2.ConversationSession;
import app.chat2.ImFacade;
import app.chat2.MessageType;
import app.chat2.ProtocolException;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.core.content.ContextCompat;
import com.melnobex.host.R;

/** Activity result, fragment result and status callbacks of the conversation screen; kind selects the handled one. */
public final class ComposeResultListener implements androidx.activity.result.ActivityResultCallback, androidx.fragment.app.FragmentResultListener, StatusCallback {
    public final ConversationFragment target;
    /**
     * onActivityResult handles kinds 0–5, 12, 13 and 14, and treats any other kind as an audio
     * permission result. onStatus handles 10 and treats any other kind as the image source choice.
     * onFragmentResult handles 7 and treats any other kind as a mention pick.
     */
    public final int kind;

    public ComposeResultListener(ConversationFragment target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                ActivityResult image = (ActivityResult) result;
                ConversationFragment fragment = target;
                fragment.getClass();
                List<Uri> uris = new ArrayList<>();
                // A result code of -1 is RESULT_OK. On cancel or missing data, the empty list is
                // still passed to sendPickedUris.
                if (image.getResultCode() == -1 && image.getData() != null) {
                    Intent data = image.getData();
                    // The set stops a URI that appears both in the clip data and as the main data
                    // from being sent twice. For example, 12 clip items with one repeat yield the
                    // first 9 distinct ones, and the single data URI is then dropped because the
                    // list is full.
                    HashSet<Uri> seen = new HashSet<>();
                    ClipData clipData = data.getClipData();
                    // At most 9 distinct picked items are taken.
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount() && uris.size() < 9; i++) {
                            Uri uri = clipData.getItemAt(i).getUri();
                            if (uri != null && uris.size() < 9 && seen.add(uri)) uris.add(uri);
                        }
                    }
                    Uri single = data.getData();
                    if (single != null && uris.size() < 9 && seen.add(single)) uris.add(single);
                }
                fragment.sendPickedUris(uris);
                return;
            }
            case 1: {
                @SuppressWarnings("unchecked")
                List<Uri> destinations = (List<Uri>) result;
                target.sendPickedUris(destinations);
                return;
            }
            case 2: {
                Boolean ok = (Boolean) result;
                ConversationFragment t = target;
                // The capture target URI is taken and cleared before success is checked, so a
                // failed or cancelled capture does not leave it behind for a later result.
                // Boolean.TRUE.equals treats a null result as failure.
                t.pendingMediaCapture = false;
                Uri uri = t.pendingPhotoUri;
                t.pendingPhotoUri = null;
                if (Boolean.TRUE.equals(ok) && uri != null) t.sendPickedUri(uri);
                return;
            }
            case 3: {
                Uri uri = (Uri) result;
                // The URI is passed on unchanged, null included.
                target.sendPickedMedia(uri, MessageType.FILE);
                return;
            }
            case 4: {
                ActivityResult video = (ActivityResult) result;
                ConversationFragment fragment = target;
                fragment.getClass();
                Uri uri = null;
                if (video.getResultCode() == -1 && video.getData() != null) {
                    Intent data = video.getData();
                    // The main data URI is preferred. Only when it is missing does the first clip
                    // item supply the video, and a cancelled result leaves uri null for
                    // sendPickedMedia.
                    if (data.getData() != null) {
                        uri = data.getData();
                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null && clipData.getItemCount() != 0) uri = clipData.getItemAt(0).getUri();
                    }
                }
                // The flag is cleared whatever the outcome, since the pick or capture request has
                // ended.
                fragment.pendingMediaCapture = false;
                fragment.sendPickedMedia(uri, MessageType.VIDEO);
                return;
            }
            case 5: {
                Uri uri = (Uri) result;
                ConversationFragment t = target;
                t.pendingMediaCapture = false;
                t.sendPickedMedia(uri, MessageType.VIDEO);
                return;
            }
            case 12: {
                Boolean ok = (Boolean) result;
                ConversationFragment t = target;
                t.pendingMediaCapture = false;
                // This mirrors the photo capture case: the pending video URI is consumed even when
                // recording failed.
                Uri uri = t.pendingVideoUri;
                t.pendingVideoUri = null;
                if (Boolean.TRUE.equals(ok) && uri != null) t.sendPickedMedia(uri, MessageType.VIDEO);
                return;
            }
            case 13: {
                Boolean granted = (Boolean) result;
                ConversationFragment fragment = target;
                fragment.getClass();
                // Capture starts only on an explicit grant; a denied or null result shows the
                // camera-denied message.
                if (Boolean.TRUE.equals(granted)) fragment.launchPhotoCapture();
                else fragment.showToastRes(R.string.permission_camera_denied);
                return;
            }
            case 14: {
                Boolean granted = (Boolean) result;
                ConversationFragment fragment = target;
                fragment.getClass();
                if (Boolean.TRUE.equals(granted)) fragment.launchVideoCapture();
                else fragment.showToastRes(R.string.permission_camera_denied);
                return;
            }
            default: {
                Boolean granted = (Boolean) result;
                ConversationFragment fragment = target;
                fragment.getClass();
                // Only a refusal is reported; a grant starts nothing here.
                if (!Boolean.TRUE.equals(granted)) {
                    fragment.showToastRes(R.string.permission_record_audio_required);
                }
                return;
            }
        }
    }

    @Override public void onStatus(int code) {
        switch (kind) {
            case 10: {
                ConversationFragment fragment = target;
                if (code == 0) {
                    // Code 0 picks a video from the gallery. The intent from ViewUtils is tried
                    // first through documentLauncher. The system visual media picker, restricted
                    // to videos, is the fallback when no intent is built or no activity can handle
                    // it.
                    Intent picker = ViewUtils.createGalleryPickIntent(fragment.requireContext(), "video/*", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false);
                    PickVisualMedia.VisualMediaType source = PickVisualMedia.VideoOnly.INSTANCE;
                    ActivityResultLauncher launcher = fragment.audioPickLauncher;
                    if (picker == null) {
                        // The flag is set before every launch path, including the fallback in the
                        // catch, so a pending request is recorded whichever launcher runs.
                        fragment.pendingMediaCapture = true;
                        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(source).build();
                        launcher.launch(request);
                    } else {
                        try {
                            fragment.pendingMediaCapture = true;
                            fragment.documentLauncher.launch(picker);
                        } catch (ActivityNotFoundException e) {
                            fragment.pendingMediaCapture = true;
                            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                            .setMediaType(source).build();
                            launcher.launch(request);
                        }
                    }
                } else if (code == 1) {
                    // Code 1 records video. If the camera permission is granted (0), capture
                    // launches at once; otherwise the permission is requested through
                    // groupMemberPickLauncher.
                    if (ContextCompat.checkSelfPermission(fragment.requireContext(), "android.permission.CAMERA") == 0) fragment.launchVideoCapture();
                    else fragment.groupMemberPickLauncher.launch("android.permission.CAMERA");
                } else {
                    // Any other code does nothing beyond dereferencing the fragment.
                    fragment.getClass();
                }
                return;
            }
            default: {
                ConversationFragment fragment = target;
                if (code == 0) {
                    // This follows the same flow as the video branch but for images:
                    // imagePickLauncher takes the gallery intent, and filePickLauncher runs the
                    // image-only picker fallback.
                    Intent picker = ViewUtils.createGalleryPickIntent(fragment.requireContext(), "image/*", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
                    PickVisualMedia.VisualMediaType source = PickVisualMedia.ImageOnly.INSTANCE;
                    ActivityResultLauncher launcher = fragment.filePickLauncher;
                    if (picker == null) {
                        fragment.pendingMediaCapture = true;
                        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(source).build();
                        launcher.launch(request);
                    } else {
                        try {
                            fragment.pendingMediaCapture = true;
                            fragment.imagePickLauncher.launch(picker);
                        } catch (ActivityNotFoundException e) {
                            fragment.pendingMediaCapture = true;
                            PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                            .setMediaType(source).build();
                            launcher.launch(request);
                        }
                    }
                } else if (code == 1) {
                    // A granted camera permission goes straight to photo capture; otherwise
                    // contactPickLauncher requests it.
                    if (ContextCompat.checkSelfPermission(fragment.requireContext(), "android.permission.CAMERA") == 0) fragment.launchPhotoCapture();
                    else fragment.contactPickLauncher.launch("android.permission.CAMERA");
                } else {
                    fragment.getClass();
                }
                return;
            }
        }
    }

    /**
     * Moves a message id between the adapter's pending and active slots. Action 1 makes it pending
     * and clears active, action 2 makes it active and clears pending, and any other action clears
     * whichever slot holds it. Example: with pending "a" and active null, action 2 with "b" leaves
     * pending null and active "b", and rows "a" and "b" are refreshed. With no adapter, only the
     * action-4 toast still runs.
     */
    public void updateSelection(int action, String id) {
        ConversationFragment fragment = target;
        ChatMessageAdapter adapter = fragment.messageAdapter;
        if (adapter != null) {
            // The previous values are kept so the rows that lost their state are redrawn, as well
            // as the row of id.
            String old = adapter.pendingId, active = adapter.activeId;
            if (action == 1) {
                adapter.pendingId = id;
                adapter.activeId = null;
            } else if (action == 2) {
                adapter.pendingId = null;
                adapter.activeId = id;
            } else {
                if (id.equals(old)) adapter.pendingId = null;
                if (id.equals(adapter.activeId)) adapter.activeId = null;
            }
            // Refresh the first item carrying each affected id.
            if (old != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (old.equals(adapter.getItem(i).id)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (active != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (active.equals(adapter.getItem(i).id)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
            if (id != null) {
                for (int i = 0; i < adapter.items.size(); i++) {
                    if (id.equals(adapter.getItem(i).id)) {
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
        // Action 4 also goes through the generic branch above, so the id loses any selection
        // before the deletion toast.
        if (action == 4) fragment.showToastRes(R.string.message_deleted);
    }

    @Override public void onFragmentResult(String requestKey, Bundle args) {
        switch (kind) {
            case 7: {
                ConversationFragment fragment = target;
                // Requires the fragment's send flag and the facade to allow contact cards. A
                // missing session is loaded first. Nothing is sent if the session is still null or
                // the picked id or nickname is absent.
                if (fragment.canSend && ImFacade.canSendContactCard()) {
                    if (fragment.session == null) fragment.loadConversation();
                    ConversationSession s = fragment.session;
                    String selectedId = args.getString("userId");
                    String selectedName = args.getString("nickname");
                    if (s != null && selectedId != null && selectedName != null) {
                        // Entry state is finished before the send. Avatar and note are optional
                        // extras.
                        fragment.finishEntry();
                        // A ProtocolException is shown as a toast with its message, or with the
                        // generic error text when it has none.
                        try { s.sendContactCard(selectedId, selectedName, args.getString("avatar"), args.getString("note")); }
                        catch (ProtocolException e) { fragment.showToastText(e.getMessage() == null ? fragment.getString(R.string.op_error) : e.getMessage()); }
                    }
                }
                return;
            }
            default: {
                ConversationFragment fragment = target;
                EditText field = fragment.inputField;
                if (field != null) {
                    CharSequence text = field.getText();
                    // The anchor is reset at once so a stale position is never reused, even when
                    // the checks below return early.
                    int idx = fragment.anchorIndex; fragment.anchorIndex = -1;
                    boolean everyone = args.getBoolean("everyone");
                    ArrayList<String> ids = args.getStringArrayList("user-ids");
                    ArrayList<String> names = args.getStringArrayList("display-names");
                    // The anchor must still point at the '@' that opened the picker, or the result
                    // is dropped. For "hi @", anchor 3 passes; an anchor of -1 or one past the end
                    // fails.
                    if (idx < 0 || idx >= text.length() || text.charAt(idx) != '@') return;
                    // Selecting everyone replaces the single '@' character (idx to idx+1) with the
                    // all-members mention.
                    if (everyone) fragment.insertMention(true, null, fragment.getString(R.string.mention_all), idx, idx + 1, true);
                    else if (ids != null && names != null && !ids.isEmpty() && ids.size() == names.size()) {
                        // The first valid mention replaces the '@'. After it, cursor equals idx,
                        // an empty range, so each later mention goes in at the caret without
                        // removing text. Entries with a null or empty id or name are skipped; if
                        // the first is skipped, the next valid one still replaces the '@'.
                        int cursor = idx + 1;
                        for (int i = 0; i < ids.size(); i++) {
                            String id = ids.get(i), n = names.get(i);
                            if (id != null && !id.isEmpty() && n != null && !n.isEmpty()) {
                                fragment.insertMention(false, id, n, idx, cursor, true);
                                // Later mentions go in at the current cursor.
                                TextView current = fragment.inputField;
                                if (current != null) idx = current.getSelectionStart();
                                cursor = idx;
                            }
                        }
                    }
                }
                return;
            }
        }
    }
}
