/*
 * Runs the player's voice-file fetch on whichever thread calls run and hands the outcome to the
 * player's main Handler as a new task. requestCode and tag are passed through unchanged to both
 * the success task and the failure task, so the receiver can match the result to its request. Only
 * IOException is turned into a failure task; any other exception escapes run and nothing is
 * posted.
 */
package app.ui;

import android.os.Handler;

import app.auth.CallbackTask;
import app.chat2.DispatchTask;

import java.io.File;
import java.io.IOException;

/** Fetches a file through the player and posts the result, or the failure, to the player's handler. */
public final class FileFetchTask implements Runnable {
    public final AudioPlayer2 manager;
    public final String url;
    public final String fileName;
    public final int requestCode;
    public final String tag;

    public FileFetchTask(AudioPlayer2 manager, String url, String fileName,
                  int requestCode, String tag) {
        this.manager = manager;
        this.url = url;
        this.fileName = fileName;
        this.requestCode = requestCode;
        this.tag = tag;
    }

    @Override
    public final void run() {
        String u = url;
        String n = fileName;
        int code = requestCode;
        String t = tag;
        AudioPlayer2 m = manager;
        // All fields are copied into locals and the handler is read once, before the blocking
        // fetch begins.
        Handler h = m.mainHandler;
        try {
            File voice = m.fetchVoiceFile(u, n);
            // On success the fetched File goes to a DispatchTask built with code 4.
            h.post(new DispatchTask(m, code, t, voice, 4));
        } catch (IOException e) {
            // On IOException no file is passed, and a CallbackTask built with code 6 is posted
            // instead.
            h.post(new CallbackTask(m, code, t, 6));
        }
    }
}
