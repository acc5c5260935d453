package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Temp image files of the avatar cropper. */
public final class ImageFiles {
    private ImageFiles() {
    }

    /**
     * Writes a cropped avatar as JPEG into cache/melnobex/avatar and returns the file; the caller
     * owns and deletes it. A failed write removes the partial file and throws.
     */
    public static File writeTempImage(Context context, Bitmap bitmap) throws IOException {
        File directory = new File(context.getCacheDir(), "melnobex/avatar");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Avatar cache directory cannot be created");
        }
        File file = File.createTempFile("avatar-", ".jpg", directory);
        boolean written = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 92, out);
        } finally {
            if (!written) {
                file.delete();
            }
        }
        if (!written) {
            throw new IOException("Avatar image cannot be encoded");
        }
        return file;
    }
}
