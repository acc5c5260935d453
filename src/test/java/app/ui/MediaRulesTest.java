/*
 * Checks the rules that images and downloaded files follow, with each test calling one helper
 * class directly against the Robolectric application. The image tests also use the test server for
 * a real upload or a missing path. The first test uploads a PNG through the server's media command
 * and loads it under byte limits, so a limit that is too small yields nothing and leaves no disk
 * copy. The cache test writes files with set modification times and calls trimCache itself. The
 * file-type checks are plain calls with no set-up.
 */
package app.ui;

import android.app.Application;

import com.melnobex.host.AppFlow;
import com.melnobex.host.TestServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules images and files rest on: size limits, the failed-URL memory, the disk caches and their trimming, file types. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    @Test
    public void imageSizeLimitAndDiskCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] users = MediaSteps.friends();
        File png = MediaSteps.png("limit.png", 120, 90);
        // The server's media command prints JSON whose message.media.url is the uploaded image;
        // each getJSONObject in the chain throws if its level is missing.
        String url = new JSONObject(TestServer.exec("media " + users[0] + " " + users[1] + " image " + png))
                .getJSONObject("message").getJSONObject("media").getString("url");
        String key = ImageCache.buildCacheKey(url);
        // A limit one byte below the file's size must fail the load, so the limit counts the whole
        // body: a file of N bytes with limit N-1 gives null, and the next line shows nothing
        // reached the disk cache.
        assertNull(ImageCache.load(app, (int) png.length() - 1, url, key));
        assertNull(ImageCache.readDiskCache(app, key, Integer.MAX_VALUE));
        // With a 1 MiB limit (1 << 20) the same image loads, and its disk copy must hold exactly
        // the uploaded file's bytes.
        DecodedImage image = ImageCache.load(app, 1 << 20, url, key);
        assertEquals("image/png", image.contentType);
        assertEquals(png.length(), ImageCache.readDiskCache(app, key, 1 << 20).length);
        try {
            // 101 bytes against a limit of 100 must throw rather than come back cut short.
            ImageCache.readLimited(new ByteArrayInputStream(new byte[101]), 100);
            fail("read past the limit");
        } catch (IOException expected) {
        }
    }

    @Test
    public void missingImagesAreRememberedAndNotAskedForAgain() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://live.chathost.example/media/gone/x.png";
        String key = ImageCache.buildCacheKey(url);
        // TestServer.start runs first so the request reaches the test server, which has nothing at
        // this path; fetchOnce returns null and marks the key as failed.
        assertNull(ImageCache.fetchOnce(app, url, key, 1 << 20));
        assertTrue(ImageCache.isFailed(key));
        // A URL that differs only by its fragment maps to a key that is also marked failed.
        assertTrue(ImageCache.isFailed(ImageCache.buildCacheKey(url + "#fragment")));
    }

    @Test
    public void downloadCacheDropsDayOldFilesButKeepsTheOneInUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaCacheManager cache = MediaCacheManager.get(app);
        // the cleanup the manager schedules when made has run
        assertTrue(AppFlow.settle(5000, () -> ((java.util.concurrent.ThreadPoolExecutor) cache.executor).getCompletedTaskCount() >= 1));
        File base = new File(app.getCacheDir(), "melnobex/files");
        // Both files are one second past MAX_AGE; only the one passed to trimCache as in use must
        // survive.
        File old = write(new File(base, "a/old.txt"), System.currentTimeMillis() - MediaCacheManager.MAX_AGE - 1000);
        File kept = write(new File(base, "b/kept.txt"), System.currentTimeMillis() - MediaCacheManager.MAX_AGE - 1000);
        File fresh = write(new File(base, "c/fresh.txt"), System.currentTimeMillis());
        cache.trimCache(kept);
        assertFalse(old.exists());
        // Trimming also removes the directory the old file leaves empty.
        assertFalse(old.getParentFile().exists());
        assertTrue(kept.exists());
        assertTrue(fresh.exists());
        // Each new file is one millisecond newer than the last, bringing the total to 514 (kept,
        // fresh and 512 more), so trimming must drop two.
        for (int i = 0; i < 512; i++) write(new File(base, "n" + i + "/f.txt"), System.currentTimeMillis() - 60000 + i);
        cache.trimCache(kept);
        assertEquals(512, count(base));
        assertTrue(kept.exists());
        // kept is exempt even though it is the oldest, and fresh is the newest, so the two dropped
        // are n0 and n1 and n2 stays.
        assertFalse("the oldest go above 512 files", new File(base, "n1/f.txt").exists());
        assertTrue(new File(base, "n2/f.txt").exists());
    }

    @Test
    public void fileTypesDecideHowAFileOpens() {
        // The file name outranks the MIME type here, and the MIME check ignores case and
        // surrounding spaces.
        assertEquals(FileShareUtils.MEDIA_FILE, FileShareUtils.getMediaKind("photo.apk", "image/png"));
        assertEquals(FileShareUtils.MEDIA_IMAGE, FileShareUtils.getMediaKind("photo", " Image/JPEG"));
        assertEquals(FileShareUtils.MEDIA_VIDEO, FileShareUtils.getMediaKind("clip.bin", "video/mp4"));
        // An executable extension is flagged in any letter case whatever the type says, an empty
        // type is flagged even for a .pdf, and a matching pdf type is not.
        assertTrue(FileShareUtils.isDangerousFile("setup.EXE", "text/plain"));
        assertTrue(FileShareUtils.isDangerousFile("notes.pdf", ""));
        assertTrue(FileShareUtils.isDangerousFile("tool", "application/x-executable"));
        assertFalse(FileShareUtils.isDangerousFile("notes.pdf", "application/pdf"));
        // The label is the extension in upper case, or FILE when there is none; csv and XLS share
        // one icon.
        assertEquals("XLSX", FileTypes.extensionLabel("sheet.xlsx"));
        assertEquals("FILE", FileTypes.extensionLabel("README"));
        assertEquals(FileTypes.getFileIcon("a.csv"), FileTypes.getFileIcon("b.XLS"));
    }

    /**
     * The assertion on setLastModified stops the test if the file system would not take the chosen
     * time.
     */
    private static File write(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        java.nio.file.Files.writeString(file.toPath(), "x");
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /**
     * Counts through the manager's own collection walk, which must descend into subdirectories to
     * reach the 512 nested files.
     */
    private static int count(File dir) {
        java.util.ArrayList<File> files = new java.util.ArrayList<>();
        MediaCacheManager.collectFiles(dir, files);
        return files.size();
    }
}
