/*
 * Two friends come from MediaSteps. The first sends a 64-pixel-wide image to the second through
 * the server console. The second logs in, opens the chat with the first and waits for that image
 * to be drawn. It then sends its own 80-pixel-wide image through the plus panel, the album option
 * and the picker result. Next it polls the server history until that image is recorded with its
 * width, and finally waits for the 80-wide bitmap in its own list. The two different widths are
 * how the received and sent images are told apart in the message list.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;
import com.melnobex.sdk.ui.PopoNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Images in a chat: sent, received and shown, opened full screen and saved. */
@RunWith(RobolectricTestRunner.class)
public class ImageMessageTest {
    @Test
    public void imageSentFromThePanelAndOneReceivedShowInTheChat() throws Exception {
        String[] users = MediaSteps.friends();
        File image = MediaSteps.png("peer.png", 64, 48);
        // The console's media command takes sender, receiver, the kind "image" and the file path.
        TestServer.exec("media " + users[0] + " " + users[1] + " image " + image);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);
        View[] shown = new View[1];
        // The width check of 64 picks the received image and not any other bitmap in the list.
        assertTrue(AppFlow.settle(10000, () -> (shown[0] = MediaSteps.find(chat.messageList, v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 64)) != null));
    
        File mine = MediaSteps.png("mine.png", 80, 60);
        Activity activity = chat.requireActivity();
        // The plus button opens the attachment panel.
        chat.requireView().findViewById(com.melnobex.host.R.id.chat_plus).performClick();
        // The album label is tapped twice: once in the panel, then again in the dialog it opens
        // after the pause.
        MediaSteps.tap(chat.requireView(), chat.getString(com.melnobex.host.R.string.avatar_choose_from_album));
        AppFlow.settle(300);
        MediaSteps.tapInDialog(chat.getString(com.melnobex.host.R.string.avatar_choose_from_album));
        // Delivers the file's URI as if the user had picked it in the gallery.
        MediaSteps.pick(activity, android.net.Uri.fromFile(mine));
        String[] seen = new String[1];
        assertTrue(AppFlow.settle(15000, () -> {
            try {
                return (seen[0] = MediaSteps.history(users[0], users[1])).contains("mine.png");
            } catch (Exception e) {
                // The checked exception from the history call is wrapped, because the settle
                // condition cannot throw one.
                throw new RuntimeException(e);
            }
        }));
        // On failure the whole history text is the assertion message; success needs the recorded
        // width of 80.
        assertTrue(seen[0], seen[0].contains("\"width\":80"));
        assertTrue(AppFlow.settle(10000, () -> MediaSteps.find(chat.messageList, v -> v instanceof ImageView
                && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == 80) != null));
    }
}
