/*
 * Loads one image as a DecodedImage, or null, for use as a Callable. content: and file: URIs are
 * read directly with a byte limit and are never cached. http and https URLs first try the disk
 * cache under cacheKey, then download, and only downloads that parse are written back. Keys
 * answered with 403, 404 or 410 go into ImageCache.missingKeys.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class ImageFetchTask implements Callable {
   public final String url;
   public final int maxBytes;
   public final String cacheKey;
   public final Context context;

   public ImageFetchTask(Context context, int maxBytes, String url, String cacheKey) {
      this.context = context;
      this.url = url;
      this.cacheKey = cacheKey;
      this.maxBytes = maxBytes;
   }

   @Override
   public final Object call() throws Exception {
      Uri uri = Uri.parse(this.url);
      String scheme = uri.getScheme();
      if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
         try (InputStream stream = "content".equalsIgnoreCase(scheme)
               ? this.context.getContentResolver().openInputStream(uri)
               : new FileInputStream(new File(uri.getPath()))) {
            // openInputStream may return null, which yields null; readLimited caps the read at
            // maxBytes before parsing.
            return stream == null ? null : ImageCache.parseImage(ImageCache.readLimited(stream, this.maxBytes));
         } catch (Exception e) {
            return null;
         }
      }
      // Any other scheme, including none, returns null: Uri.getScheme() is null for a relative
      // string, and equalsIgnoreCase(null) is false.
      if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
         return null;
      }

      byte[] cached = ImageCache.readDiskCache(this.context, this.cacheKey, this.maxBytes);
      DecodedImage cachedImage = ImageCache.parseImage(cached);
      if (cachedImage != null) {
         return cachedImage;
      }
      // Cached bytes that no longer parse as an image are dropped.
      if (cached != null) {
         ImageCache.deleteDiskCache(this.context, this.cacheKey);
      }

      HttpURLConnection connection = null;
      try {
         connection = (HttpURLConnection) new URL(this.url).openConnection();
         connection.setConnectTimeout(8000);
         connection.setReadTimeout(15000);
         // Redirects are not followed, so a 3xx answer fails the 200 to 299 check below and yields
         // null.
         connection.setInstanceFollowRedirects(false);
         connection.setUseCaches(true);
         connection.setRequestProperty("Accept", "image/*");
         int responseCode = connection.getResponseCode();
         if (responseCode == 403 || responseCode == 404 || responseCode == 410) {
            // Remember keys the server reports as missing, keeping at most 256 of them.
            synchronized (ImageCache.MEMORY_LOCK) {
               ImageCache.missingKeys.put(this.cacheKey, Boolean.TRUE);
               while (true) {
                  LinkedHashMap missing = ImageCache.missingKeys;
                  if (missing.size() <= 256) {
                     break;
                  }
                  // Removes the first key the iterator yields until at most 256 remain; putting a
                  // key that is already present does not grow the map.
                  missing.remove((String) missing.keySet().iterator().next());
               }
            }
            return null;
         }
         // The type check lower-cases with Locale.US, so a header such as Image/PNG passes the
         // image/ prefix test.
         String contentType = connection.getContentType();
         // getContentLength is -1 when the length is unknown, which passes the size check;
         // readLimited still bounds the body.
         int contentLength = connection.getContentLength();
         if (responseCode < 200 || responseCode >= 300 || contentLength > this.maxBytes
               || contentType == null
               || !contentType.toLowerCase(Locale.US).startsWith("image/")) {
            return null;
         }
         DecodedImage downloaded;
         try (InputStream inputStream = connection.getInputStream()) {
            downloaded = ImageCache.parseImage(ImageCache.readLimited(inputStream, this.maxBytes));
         }
         if (downloaded != null) {
            ImageCache.writeDiskCache(this.context, this.cacheKey, downloaded.data);
         }
         return downloaded;
      } catch (Exception e) {
         return null;
      } finally {
         // The connection is disconnected on every exit from the try, including the early null
         // returns.
         if (connection != null) {
            connection.disconnect();
         }
      }
   }
}
