package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.chat2.ProtocolException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** What a share into the app may carry: text and up to 10 content:/file: items, never the app's own files. */
@RunWith(RobolectricTestRunner.class)
public class ShareItemsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Intent sendFiles(ArrayList<Uri> uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    private static Uri outsideFile(String name) throws Exception {
        File file = File.createTempFile(name, ".txt");
        Files.write(file.toPath(), "data".getBytes());
        return Uri.fromFile(file);
    }

    @Test
    public void aFileOutsideTheAppIsCopiedIntoTheShareCache() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(outsideFile("notes"));
        SharedItems items = ShareHelper2.collectShareItems(context, sendFiles(uris));
        assertEquals(1, items.items.size());
        assertEquals(new File(context.getCacheDir(), "received-share"), items.file.getParentFile());
    }

    @Test
    public void theAppsOwnFilesAreRefused() throws Exception {
        File own = new File(context.getFilesDir(), "secret.txt");
        Files.write(own.toPath(), "mine".getBytes());
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(own));
        assertThrows(ProtocolException.class, () -> ShareHelper2.collectShareItems(context, sendFiles(uris)));
    }

    @Test
    public void moreThanTenItemsAreRefused() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < 11; i++) uris.add(outsideFile("item" + i));
        assertThrows(ProtocolException.class, () -> ShareHelper2.collectShareItems(context, sendFiles(uris)));
    }

    @Test
    public void otherUriKindsAndEmptySharesAreRefused() {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse("https://example.org/a.png"));
        assertThrows(ProtocolException.class, () -> ShareHelper2.collectShareItems(context, sendFiles(uris)));
        assertThrows(ProtocolException.class, () -> ShareHelper2.collectShareItems(context,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a\u0000b")));
    }
}
