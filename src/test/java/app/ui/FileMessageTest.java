/*
 * Checks file messages end to end in Robolectric. The server sends a text file from users[0] to
 * users[1], and tapping the received bubble opens an AttachFragment. That fragment's action
 * downloads the file into MediaCacheManager's cache and starts a view intent, and its header
 * action starts a share chooser. Last, a file picked from the chat's plus panel must show up in
 * the server's history. The steps run in order on one chat and one activity, and AppFlow.settle
 * polls for each asynchronous result.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Files in a chat: received, downloaded into the cache, opened and shared. */
@RunWith(RobolectricTestRunner.class)
public class FileMessageTest {
    @Test
    public void fileSentFromThePanelAndOneReceivedDownloadsOpensAndShares() throws Exception {
        String[] users = MediaSteps.friends();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // 11 characters repeated 1000 times gives 11000 characters, so the cache check below
        // compares a whole download and not a short prefix.
        Files.writeString(file.toPath(), "hello file\n".repeat(1000));
        TestServer.exec("media " + users[0] + " " + users[1] + " file " + file);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);
        // One-element arrays let the settle lambdas hand the found view or fragment back to the
        // test.
        View[] bubble = new View[1];
        assertTrue(AppFlow.settle(10000, () -> (bubble[0] = MediaSteps.find(chat.messageList, v -> v instanceof DownloadItemView)) != null));
        bubble[0].performClick();
        AttachFragment[] page = new AttachFragment[1];
        assertTrue(AppFlow.settle(3000, () -> {
            for (Fragment f : chat.getParentFragmentManager().getFragments()) {
                // Takes the last attached AttachFragment that has a view.
                if (f instanceof AttachFragment && f.getView() != null) page[0] = (AttachFragment) f;
            }
            return page[0] != null;
        }));
        Activity activity = page[0].requireActivity();
        // Drains earlier started activities, so the next one read comes from the attachment
        // action.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts (a permission request of the main screen) are not this job's
        }
        page[0].requireView().findViewById(com.melnobex.sdk.R.id.attachmentAction).performClick();
        Intent[] opened = new Intent[1];
        // the main screen's notification permission request may come first: the file opens in the next screen after it
        assertTrue(AppFlow.settle(10000, () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null
                && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(opened[0].getAction())));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("text/plain", opened[0].getType());
        // The cached file must hold exactly what was sent, which proves the download finished
        // before the view intent went out.
        File cached = MediaCacheManager.get(activity).fileFor(page[0].downloadRequest);
        assertEquals("hello file\n".repeat(1000), Files.readString(cached.toPath()));

        page[0].headerView.getActionButton().performClick();
        AppFlow.settle(500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND intent that must carry a stream for the file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    

        // Goes back to the chat so the plus panel can be used to send a file.
        page[0].headerView.getBackButton().performClick();
        AppFlow.settle(500);
        File mine = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.csv");
        Files.writeString(mine.toPath(), "a,b\n1,2\n");
        chat.requireView().findViewById(com.melnobex.host.R.id.chat_plus).performClick();
        // The file entry of the panel is found by its label text.
        MediaSteps.tap(chat.requireView(), chat.getString(com.melnobex.host.R.string.chat_file));
        MediaSteps.pick(chat.requireActivity(), android.net.Uri.fromFile(mine));
        // Polls the server history for up to 15000 ms for the picked file's name. Checked
        // exceptions are wrapped because the lambda cannot throw them.
        assertTrue(AppFlow.settle(15000, () -> {
            try {
                return MediaSteps.history(users[0], users[1]).contains("report.csv");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }
}
