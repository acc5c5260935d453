/*
 * Keeps a shared single-thread executor and recursive helpers that total the bytes under a path
 * and delete old files beneath it. It also lists the three cache directories that those helpers
 * can be pointed at. Each helper treats a path either as a file or as a directory to descend into.
 */
package app.ui;

import android.content.Context;

import app.chat2.NamedThreadFactory;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CacheFiles {
   /**
    * There is one worker thread, so tasks submitted here run in submission order and never
    * overlap.
    */
   public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(10));

   /**
    * Sums file lengths recursively. A missing or unreadable directory, where listFiles returns
    * null, counts as zero instead of failing.
    */
   public static long directorySize(File file) {
      long total = 0L;
      if (file.isFile()) {
         return Math.max(0L, file.length());
      }

      File[] children = file.listFiles();
      if (children == null) {
         return 0L;
      }

      for (File child : children) {
         total += directorySize(child);
      }

      return total;
   }

   // Deletes files older than the cutoff, skipping partial downloads, and removes emptied directories.
   public static void deleteStale(File file, long cutoff) {
      if (file.isFile()) {
         String name = file.getName();
         if (!name.endsWith(".part") && !name.contains(".part-") && !name.endsWith(".tmp") && file.lastModified() < cutoff) {
            file.delete();
         }
      } else {
         File[] children = file.listFiles();
         if (children == null) {
            return;
         }

         for (File child : children) {
            deleteStale(child, cutoff);
         }

         // Lists the directory again after the recursive pass, so a directory emptied by that pass
         // is removed too. A directory that still holds skipped partial or temporary files
         // survives.
         children = file.listFiles();
         if (children != null && children.length == 0) {
            file.delete();
         }
      }

   }

   public static File[] cacheDirs(Context context) {
      return new File[]{new File(context.getCacheDir(), "melnobex/files"), new File(context.getCacheDir(), "melnobex/voice-playback"), new File(context.getCacheDir(), "melnobex-message-images")};
   }
}
