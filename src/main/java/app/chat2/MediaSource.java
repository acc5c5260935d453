package app.chat2;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import codec.PairHolder;

/**
 * The media file of one upload (PairHolder kind 28): where to read it (a file, or a content URI
 * through the uploader's ContentResolver), and the name, MIME type and byte size sent with it.
 */
public final class MediaSource {
    public final PairHolder uploader;
    public final Uri uri;
    /** The file for a file: URI; null for content. */
    public final File file;
    public final String fileName;
    public final String mimeType;
    public final long size;

    public MediaSource(PairHolder uploader, Uri uri, File file, String fileName, String mimeType, long size) {
        this.uploader = uploader;
        this.uri = uri;
        this.file = file;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
    }

    /** A fresh stream over the media bytes; the caller closes it. */
    public final InputStream openStream() throws IOException {
        if (file != null) {
            return new FileInputStream(file);
        }
        InputStream input = ((ContentResolver) uploader.primary).openInputStream(uri);
        if (input == null) {
            throw new FileNotFoundException("Media is unavailable");
        }
        return input;
    }
}
