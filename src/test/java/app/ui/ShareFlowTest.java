/*
 * Shares text plus one PNG into the app through a SEND_MULTIPLE intent and checks that both, with
 * a note typed in the picker's composer, reach the chosen friend chat on the test server. The
 * server sets up the friendship and a first message whose reply gives the conversation's target
 * id, from which the chat id is built. ShareActivity hosts a ShareFragment; the test polls its
 * fragments until the picker has a session and chat results, clicks kim's row, fills
 * RecipientsComposer and sends, then reads the chat's messages back through the server's API as
 * kim.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.melnobex.host.AppFlow;
import com.melnobex.host.MainActivity;
import com.melnobex.host.ShareActivity;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Sharing from another app into a chat: ShareActivity receives the SEND intent, the picker sends to the chosen chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareFlowTest {
    @Test
    public void sharedTextAndImageReachTheChosenChat() throws Exception {
        String me = AppFlow.registerOnServer("sid", "secret123");
        String kim = AppFlow.registerOnServer("kim", "secret123");
        TestServer.exec("friend " + kim + " " + me + " hi");
        TestServer.exec("accept " + me);
        // The send reply names the conversation's target_id; chatWith turns it into the friend
        // chat id queried at the end.
        JSONObject sent = new JSONObject(TestServer.exec("send " + kim + " " + me + " hello"));
        String meId = sent.getJSONObject("conversation").getString("target_id");
        ActivityController<MainActivity> main = AppFlow.logIn(me, "secret123");

        // A real 64 by 48 PNG is written to a temp file so the share carries actual image bytes.
        File image = File.createTempFile("shared", ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(image));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putExtra(Intent.EXTRA_TEXT, "shared words").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        // A one-slot array lets the lambda below store the fragment it finds, since a lambda can
        // only capture effectively final locals.
        ShareFragment[] picker = new ShareFragment[1];
        assertTrue(AppFlow.settle(10000, () -> {
            for (Fragment f : share.getSupportFragmentManager().getFragments()) {
                if (f instanceof ShareFragment) picker[0] = (ShareFragment) f;
            }
            return picker[0] != null && picker[0].session != null && !picker[0].results.isEmpty();
        }));
        ShareFragment fragment = picker[0];
        // The intent carries one text extra and one stream, and the fragment holds two items.
        assertEquals(2, fragment.items.size());
        // Rows exist only after layout, which ForwardFlowTest.layout performs on the picker's
        // list.
        ForwardFlowTest.layout(fragment.recyclerView);
        SearchFlowTest.rowWithText(fragment.recyclerView, kim).performClick();
        RecipientsComposer composer = fragment.dialog;
        assertNotNull(composer);
        composer.input.setText("a note");
        composer.sendButton.performClick();
        // Either signal ends the wait: the fragment's finished flag or the activity finishing.
        assertTrue(AppFlow.settle(15000, () -> fragment.finished || share.isFinishing()));
        String chat = TestServer.exec("api " + kim + " GET /app/sdk/messages?conversation_id=" + SearchFlowTest.chatWith(meId));
        // The raw JSON text is searched, so the quoted "image" matches wherever it appears in the
        // reply; the reply itself is the failure message.
        assertTrue(chat, chat.contains("shared words") && chat.contains("\"image\"") && chat.contains("a note"));
    }
}
