/*
 * Checks CacheFiles and FileUtils.sanitizeVideoName. One test builds a temporary tree of aged
 * files, sums their sizes, deletes those older than a cutoff, and sums again. The other checks
 * video names against fixed inputs and a 255-byte UTF-8 limit.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cache trimming (CacheFiles) and the names given to sent videos (FileUtils). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public final class CacheFilesTest {

    /**
     * Writes bytes zero bytes, so sizes add up exactly, then back-dates the file to modified.
     */
    private static File file(File dir, String name, int bytes, long modified) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void staleFilesGoButPartialDownloadsStay() throws Exception {
        File root = Files.createTempDirectory("cache").toFile();
        File sub = new File(root, "old");
        sub.mkdir();
        // old is three days back and cutoff one day back, so old files fall before the cutoff and
        // fresh ones after it.
        long old = System.currentTimeMillis() - 86_400_000L * 3;
        long cutoff = System.currentTimeMillis() - 86_400_000L;
        File stale = file(root, "a.bin", 10, old);
        File part = file(root, "b.bin.part", 20, old);
        File partN = file(root, "c.part-1", 5, old);
        File tmp = file(root, "d.tmp", 5, old);
        File fresh = file(root, "e.bin", 7, System.currentTimeMillis());
        file(sub, "f.bin", 3, old);
        // 10 + 20 + 5 + 5 + 7 + 3 = 50, including the file in the subdirectory.
        assertEquals(50L, CacheFiles.directorySize(root));

        CacheFiles.deleteStale(root, cutoff);
        assertFalse(stale.exists());
        assertTrue(part.exists() && partN.exists() && tmp.exists() && fresh.exists());
        // A directory emptied by the pass is removed too.
        assertFalse(sub.exists());
        // Only a.bin (10) and old/f.bin (3) are gone: 50 − 13 = 37. Files ending in .part, .part-N
        // or .tmp stay despite their age.
        assertEquals(37L, CacheFiles.directorySize(root));
    }

    @Test
    public void videoNamesAreOneLineMp4NamesOfAtMost255Bytes() {
        // Only the last path segment is kept, the newline becomes '_', and the extension is
        // replaced by .mp4.
        assertEquals("My_clip.mp4", FileUtils.sanitizeVideoName("/a/b/My\nclip.mov"));
        assertEquals("video.mp4", FileUtils.sanitizeVideoName(null));
        assertEquals("video.mp4", FileUtils.sanitizeVideoName(".."));
        StringBuilder stem = new StringBuilder();
        for (int i = 0; i < 100; i++) stem.append("\uD83D\uDE00");
        // Each emoji is 4 bytes. A 63rd emoji would give 256 bytes, over the 255 limit, so 62 are
        // kept.
        String name = FileUtils.sanitizeVideoName(stem + ".mov");
        // 4-byte code points: 62 of them (248 bytes) plus ".mp4" fit; no pair is split.
        assertEquals(252, name.getBytes(StandardCharsets.UTF_8).length);
        assertTrue(name.endsWith("\uDE00.mp4"));
    }
}
