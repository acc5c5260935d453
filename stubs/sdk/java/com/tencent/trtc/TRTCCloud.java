// Stand-in of the Tencent TRTC SDK's TRTCCloud (TRTC can't be had here): only the members the app calls. Rooms live
// in this process: entering one tells the listeners onEnterRoom, and every other party in the same room hears
// onRemoteUserEnterRoom (and onRemoteUserLeaveRoom when one leaves); leaving tells onExitRoom. The app takes
// sharedInstance; another party (a test, the start driver) makes its own TRTCCloud and enters the same room.
// No media flows: local audio/preview, mutes and the views given for each user are kept as state.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TRTCCloud {
    /** onEnterRoom code of entering with an app id, room, user id or signature missing (the stand-in's own). */
    public static final int ERR_INVALID_PARAMS = -1;

    /** Rooms of this process by id, each with its parties by user id. */
    private static final Map<Integer, Map<String, TRTCCloud>> ROOMS = new HashMap<>();
    private static TRTCCloud shared;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final List<TRTCCloudListener> listeners = new CopyOnWriteArrayList<>();
    public final TXDeviceManager deviceManager;

    /** Parameters of the room this party is in, null outside a room. */
    public TRTCCloudDef.TRTCParams room;
    public int scene;
    public boolean localAudio;
    public int audioQuality;
    public boolean audioMuted;
    /** Whether the first local audio frame was sent since entering the room. */
    public boolean firstAudioSent;
    public boolean localPreview;
    public TXCloudVideoView localView;
    public boolean videoMuted;
    /** Views showing the other parties' video, by user id. */
    public final Map<String, TXCloudVideoView> remoteViews = new HashMap<>();

    /** Another party in this process; the app itself uses sharedInstance. */
    public TRTCCloud(Context context) {
        deviceManager = new TXDeviceManager(context.getApplicationContext());
    }

    /** The app's one instance. */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (shared == null) {
            shared = new TRTCCloud(context);
        }
        return shared;
    }

    /** Adds a listener of room events. */
    public void addListener(TRTCCloudListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Removes a listener of room events. */
    public void removeListener(TRTCCloudListener listener) {
        listeners.remove(listener);
    }

    /**
     * Enters a room (leaving the current one first). Missing parameters fail with onEnterRoom(ERR_INVALID_PARAMS);
     * else onEnterRoom(elapsed ms, at least 1), then each party already there and this one hear of each other.
     */
    public void enterRoom(TRTCCloudDef.TRTCParams params, int appScene) {
        if (params == null || params.sdkAppId <= 0 || params.roomId <= 0 || isEmpty(params.userId) || isEmpty(params.userSig)) {
            post(listener -> listener.onEnterRoom(ERR_INVALID_PARAMS));
            return;
        }
        exitRoom();
        long startedAt = SystemClock.elapsedRealtime();
        Map<String, TRTCCloud> others;
        synchronized (ROOMS) {
            Map<String, TRTCCloud> parties = ROOMS.get(params.roomId);
            if (parties == null) {
                parties = new LinkedHashMap<>();
                ROOMS.put(params.roomId, parties);
            }
            others = new LinkedHashMap<>(parties);
            parties.put(params.userId, this);
        }
        room = params;
        scene = appScene;
        firstAudioSent = false;
        final long elapsed = Math.max(1L, SystemClock.elapsedRealtime() - startedAt);
        post(listener -> listener.onEnterRoom(elapsed));
        final String self = params.userId;
        for (Map.Entry<String, TRTCCloud> other : others.entrySet()) {
            final String otherId = other.getKey();
            if (!otherId.equals(self)) {
                post(listener -> listener.onRemoteUserEnterRoom(otherId));
                other.getValue().post(listener -> listener.onRemoteUserEnterRoom(self));
            }
        }
        sendFirstAudioFrame();
    }

    /** Leaves the room: the other parties hear onRemoteUserLeaveRoom(user, 0), this one onExitRoom(0). */
    public void exitRoom() {
        TRTCCloudDef.TRTCParams left = room;
        if (left == null) {
            return;
        }
        room = null;
        remoteViews.clear();
        List<TRTCCloud> others;
        synchronized (ROOMS) {
            Map<String, TRTCCloud> parties = ROOMS.get(left.roomId);
            if (parties.get(left.userId) == this) {
                parties.remove(left.userId);
            }
            others = new ArrayList<>(parties.values());
            if (parties.isEmpty()) {
                ROOMS.remove(left.roomId);
            }
        }
        final String self = left.userId;
        for (TRTCCloud other : others) {
            other.remoteViews.remove(self);
            other.post(listener -> listener.onRemoteUserLeaveRoom(self, 0));
        }
        post(listener -> listener.onExitRoom(0));
    }

    /** Starts capturing local audio at a quality; in a room the first frame is then sent. */
    public void startLocalAudio(int quality) {
        localAudio = true;
        audioQuality = quality;
        sendFirstAudioFrame();
    }

    /** Stops capturing local audio. */
    public void stopLocalAudio() {
        localAudio = false;
    }

    /** Mutes or unmutes the local audio sent to the room. */
    public void muteLocalAudio(boolean mute) {
        audioMuted = mute;
    }

    /** Starts the camera (front or back) and shows its picture in a view. */
    public void startLocalPreview(boolean front, TXCloudVideoView view) {
        localPreview = true;
        localView = view;
        deviceManager.switchCamera(front);
    }

    /** Moves the local picture to another view. */
    public void updateLocalView(TXCloudVideoView view) {
        localView = view;
    }

    /** Stops the camera. */
    public void stopLocalPreview() {
        localPreview = false;
        localView = null;
    }

    /** Stops or resumes sending local video; the stand-in has one stream, whatever the stream type. */
    public void muteLocalVideo(int streamType, boolean mute) {
        videoMuted = mute;
    }

    /** Shows a remote user's video in a view; the stand-in has one stream per user, whatever the stream type. */
    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        remoteViews.put(userId, view);
    }

    /** Moves a remote user's video, already shown, to another view. */
    public void updateRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (remoteViews.containsKey(userId)) {
            remoteViews.put(userId, view);
        }
    }

    /** The camera and audio-route controls. */
    public TXDeviceManager getDeviceManager() {
        return deviceManager;
    }

    private void sendFirstAudioFrame() {
        if (room != null && localAudio && !firstAudioSent) {
            firstAudioSent = true;
            post(TRTCCloudListener::onSendFirstLocalAudioFrame);
        }
    }

    /** Calls the listeners on the main thread, as the SDK does. */
    private void post(Event event) {
        mainHandler.post(() -> {
            for (TRTCCloudListener listener : listeners) {
                event.deliver(listener);
            }
        });
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private interface Event {
        void deliver(TRTCCloudListener listener);
    }
}
