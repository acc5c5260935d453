/*
 * Handles touches for the conversation screen, chosen by kind. Kind 0 runs hold-to-record voice
 * messages on the record button: press to start, swipe up to arm cancel, release to send or drop.
 * Any other kind opens panel mode 1 on a press and lets the touch go on.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

import app.chat2.ImFacade;
import app.chat2.ProtocolException;
import app.chat2.SearchSnapshot;
import androidx.core.content.ContextCompat;

import com.melnobex.host.R;
import app.dispatch.VoiceRecorder;

import java.io.IOException;

public final class RecordTouchListener implements View.OnTouchListener {
    public final ConversationFragment owner;

    public RecordTouchListener(ConversationFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (kind) {
            case 0: {
                ConversationFragment controller = this.owner;
                // Touches are used up without effect unless voice mode is on and sending is
                // allowed.
                if (!controller.voiceMode || !controller.canSend) {
                    return true;
                }

                int action = motionEvent.getActionMasked();
                VoiceRecorder voiceRecorder = controller.voiceRecorder;

                if (action == MotionEvent.ACTION_DOWN) {
                    // Without the audio permission, the first press only launches the permission
                    // request. The user has to press again once it is granted.
                    if (ContextCompat.checkSelfPermission(controller.requireContext(), android.Manifest.permission.RECORD_AUDIO)
                            != 0) {
                        controller.attachmentLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                        return true;
                    }
                    float initialY = motionEvent.getRawY();
                    SearchSnapshot callbackState = controller.state;
                    if (callbackState == null) {
                        return true;
                    }
                    // A recorder that already exists means a recording is running, so a second
                    // press does not start another.
                    if (voiceRecorder.mediaRecorder != null) {
                        return true;
                    }
                    AudioPlayer2 voicePlayer = controller.audioPlayer;
                    if (voicePlayer != null) {
                        // Any playing voice message is stopped before recording, so it is not
                        // recorded as well.
                        voicePlayer.stop(true);
                    }
                    controller.hideKeyboard();
                    try {
                        // Recording is scoped to the current user's storage and limited by the
                        // media limits. Any failure cancels the recorder and shows the
                        // record-failed toast.
                        voiceRecorder.start(
                                controller.requireContext(),
                                ImFacade.getStorageScope((String) callbackState.currentUser.userId),
                                ImFacade.getMediaLimits());
                        // The start height is kept so that moves can measure the upward swipe.
                        controller.startY = initialY;
                        controller.cancelOnRelease = false;
                        controller.recordButton.setPressed(true);
                        controller.showRecordingPopup();
                        controller.updateRecordButton();
                        controller.mainHandler.post(controller.recordStartRunnable);
                        return true;
                    } catch (IOException | ProtocolException | RuntimeException e) {
                        voiceRecorder.cancel();
                        controller.showToastRes(R.string.popo_error_voice_record_failed);
                        return true;
                    }
                } else if (action == MotionEvent.ACTION_MOVE) {
                    if (voiceRecorder.mediaRecorder != null) {
                        // Cancel is armed once the finger is at least 50 dp above the start. For
                        // example, if 50 dp is 150 px, moving from rawY 1000 to 850 or higher arms
                        // it, and moving back down disarms it.
                        controller.cancelOnRelease =
                                controller.startY - motionEvent.getRawY() >= (float) controller.dpToPx(50);
                        controller.updateRecordButton();
                        return true;
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    if (voiceRecorder.mediaRecorder != null) {
                        // On release, the recording is sent unless cancel is armed.
                        controller.finishVoiceRecording(!controller.cancelOnRelease);
                        return true;
                    }
                    return true;
                } else {
                    if (action == MotionEvent.ACTION_CANCEL) {
                        // A cancel from the system drops the recording whatever the swipe state.
                        controller.cancelVoiceRecording();
                        return true;
                    }
                    return true;
                }
            }
            // Any other kind watches only presses and always returns false, so the view still gets
            // the touch.
            default: {
                ConversationFragment controller = this.owner;
                int action = motionEvent.getActionMasked();
                if (action != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                // It is already in mode 1 with no active panel, so there is nothing to change.
                if (controller.panelMode == 1 && controller.getActivePanel() == null) {
                    return false;
                }
                controller.setPanelMode(1, true);
                return false;
            }
        }
    }

    public final int kind;
}
