/*
 * Receives results for GroupInfoFragment: an activity result commits the group session after
 * RESULT_OK, and a fragment result carrying "user-ids" asks for confirmation in a dialog whose
 * positive button hands the ids to DialogChoiceListener.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import app.chat2.ProtocolException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResultListener implements androidx.activity.result.ActivityResultCallback, androidx.fragment.app.FragmentResultListener {
            public final GroupInfoFragment host;
            public ResultListener(GroupInfoFragment h) { host = h; }
            @Override public void onActivityResult(Object o) {
                androidx.activity.result.ActivityResult r = (androidx.activity.result.ActivityResult) o;
                GroupInfoFragment host_f = host;
                if (r.getResultCode() == Activity.RESULT_OK && host_f.conversation != null) {
                    // Reload the group after the avatar was edited.
                    try { host_f.conversation.commitSession(); }
                    catch (ProtocolException ignored) { }
                }
            }
            @Override public void onFragmentResult(String k, Bundle r) {
                GroupInfoFragment host_f = host;
                ArrayList<String> ids = r.getStringArrayList("user-ids");
                // A missing or empty list, or leaving being set, ends without a dialog.
                if (ids == null || ids.isEmpty()) return;
                if (host_f.leaving) return;
                // A read-only view over the bundle's list; its size fills the count in the
                // message, so 3 ids give 3.
                List<String> snapshot = Collections.unmodifiableList(ids);
                new AlertDialog.Builder(host_f.requireContext()).setTitle(2131821115)
                        .setMessage(host_f.getString(2131821114, snapshot.size()))
                        .setNegativeButton(2131820985, null)
                        .setPositiveButton(2131821116, new DialogChoiceListener(host_f, snapshot, 1)).show();
            }
        }
