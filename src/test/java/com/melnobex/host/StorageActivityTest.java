/*
 * Checks that the storage screen adds up the app's cache files and that its action button deletes
 * them, except a partial download. The test waits on the screen's loading flag after each step and
 * compares the status text with the system's size formatting.
 */
package com.melnobex.host;

import android.text.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The storage screen: the cache size with files present, and clearing it (partial downloads stay). */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {
    /**
     * Writes a zero-filled file of the given byte size under the app's cache directory and creates
     * any missing parent directories first. Its modification time is set one minute in the past.
     */
    private static File cacheFile(String dir, String name, int bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), dir + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[bytes]);
        file.setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    @Test
    public void showsTheCacheSizeAndClearsIt() throws Exception {
        // The three files make 3000 + 2000 + 500 = 5500 bytes, which is the size expected on
        // screen.
        cacheFile("melnobex/files", "a.jpg", 3000);
        cacheFile("melnobex-message-images", "b.jpg", 2000);
        File partial = cacheFile("melnobex/voice-playback", "c.part", 500);
        StorageActivity screen = Robolectric.buildActivity(StorageActivity.class).setup().get();
        // Waits up to 3000 ms for loading to turn false; if that time runs out, the assertion
        // fails.
        assertTrue(AppFlow.settle(3000, () -> !screen.loading));
        assertEquals(Formatter.formatFileSize(screen, 5500), screen.statusText.getText().toString());
        assertTrue(screen.actionButton.isEnabled());
        screen.actionButton.performClick();
        assertTrue(AppFlow.settle(3000, () -> !screen.loading));
        // Only the .part file survives the clear, so 5500 - 3000 - 2000 = 500 bytes remain.
        assertEquals(Formatter.formatFileSize(screen, 500), screen.statusText.getText().toString());
        assertTrue("a partial download is kept", partial.exists());
        assertFalse(new File(screen.getCacheDir(), "melnobex/files/a.jpg").exists());
    }
}
