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
    public void fileFromThePeerDownloadsOpensAndShares() throws Exception {
        String[] users = MediaSteps.friends();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.writeString(file.toPath(), "hello file\n".repeat(1000));
        TestServer.exec("media " + users[0] + " " + users[1] + " file " + file);
        AppFlow.logIn(users[1], "secret123");
        ConversationFragment chat = MediaSteps.openChat(users[0]);
        View[] bubble = new View[1];
        assertTrue(AppFlow.settle(10000, () -> (bubble[0] = MediaSteps.find(chat.messageList, v -> v instanceof DownloadItemView)) != null));
        bubble[0].performClick();
        AttachFragment[] page = new AttachFragment[1];
        assertTrue(AppFlow.settle(3000, () -> {
            for (Fragment f : chat.getParentFragmentManager().getFragments()) {
                if (f instanceof AttachFragment && f.getView() != null) page[0] = (AttachFragment) f;
            }
            return page[0] != null;
        }));
        Activity activity = page[0].requireActivity();
        page[0].requireView().findViewById(com.melnobex.sdk.R.id.attachmentAction).performClick();
        Intent[] opened = new Intent[1];
        assertTrue(AppFlow.settle(10000, () -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("text/plain", opened[0].getType());
        File cached = MediaCacheManager.get(activity).fileFor(page[0].downloadRequest);
        assertEquals("hello file\n".repeat(1000), Files.readString(cached.toPath()));

        page[0].headerView.getActionButton().performClick();
        AppFlow.settle(500);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
