package app.ui;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;


import app.chat2.CacheStore;
import app.chat2.ErrorCode;
import app.chat2.MessageType;
import app.chat2.NamedThreadFactory;
import app.chat2.OutgoingMessage3;
import app.chat2.ProtocolException;
import app.chat2.ShareContent;
import app.chat2.UserIdentity;

import app.media.Interpolator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class ShareHelper2 {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(13));

    public static long copyToFile(ContentResolver resolver, Uri uri, File to, long total) throws ProtocolException {
        long bytes = total;
        try {
            InputStream in = resolver.openInputStream(uri);
            try {
                FileOutputStream out = new FileOutputStream(to);
                try {
                    if (in == null) {
                        throw new IOException("Shared file cannot be opened");
                    }
                    byte[] buffer = new byte[32768];
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        long bytes2 = bytes + ((long) read);
                        bytes = bytes2;
                        if (bytes2 <= 104857600) {
                            out.write(buffer, 0, read);
                        } else {
                            throw shareError("Shared files exceed the size limit", null);
                        }
                    }
                    out.close();
                    if (in != null) {
                        in.close();
                    }
                    return bytes;
                } catch (Throwable th) {
                    try {
                        out.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } catch (Throwable th3) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Throwable th4) {
                        th3.addSuppressed(th4);
                    }
                }
                throw th3;
            }
        } catch (ProtocolException e) {
            throw e;
        } catch (IOException | SecurityException e) {
            throw shareError("Shared file cannot be read", e);
        }
    }

    public static ProtocolException shareError(String message, Exception e) {
        if (e == null) {
            return new ProtocolException(ErrorCode.INVALID_ARGUMENT, message);
        }
        return new ProtocolException(ErrorCode.INVALID_ARGUMENT, message, e, 0);
    }

    public static UserIdentity resolveItemInfo(ContentResolver pm, Intent intent, Uri uri, int index) throws ProtocolException {
        String scheme = uri.getScheme();
        boolean isContent = "content".equalsIgnoreCase(scheme);
        boolean isFile = "file".equalsIgnoreCase(scheme);
        String result2 = null;
        if (!isContent && !isFile) {
            throw shareError("Shared URI scheme is unsupported", null);
        }
        if ("content".equalsIgnoreCase(scheme)) {
            try {
                Cursor cursor = pm.query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex("_display_name");
                            if (columnIndex >= 0) {
                                if (!cursor.isNull(columnIndex)) {
                                    result2 = cursor.getString(columnIndex);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        try {
                            cursor.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (RuntimeException e) {
                throw shareError("Shared file metadata is unavailable", e);
            }
        }

        String mimeType = pm.getType(uri);
        if (mimeType == null || mimeType.trim().isEmpty() || "*/*".equals(mimeType)) {
            mimeType = intent.getType();
        }
        if (result2 == null || result2.trim().isEmpty()) {
            StringBuilder append = new StringBuilder().append("shared-").append(index + 1);
            String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            if (extensionFromMimeType != null) {
                extensionFromMimeType = "." + extensionFromMimeType;
            } else {
                extensionFromMimeType = "";
            }
            result2 = append.append(extensionFromMimeType).toString();
        }
        String result3 = result2.replace('/', '_').replace('\\', '_').replace('\r', '_').replace('\n', '_').trim();
        if (result3.isEmpty()) {
            result3 = "shared-" + (index + 1);
        }
        // Keep at most 240 UTF-8 bytes, taken from the end so the extension survives
        if (result3.getBytes(StandardCharsets.UTF_8).length > 240) {
            int bytes = 0;
            int index2 = result3.length();
            while (index2 > 0) {
                int codePointBefore = result3.codePointBefore(index2);
                int length = new String(Character.toChars(codePointBefore)).getBytes(StandardCharsets.UTF_8).length;
                bytes += length;
                if (bytes <= 240) {
                    index2 -= Character.charCount(codePointBefore);
                } else {
                    break;
                }
            }
            result3 = result3.substring(index2);
        }

        int index3 = index + 1;
        return new UserIdentity(result3, index3 + "-" + result3, mimeType != null ? mimeType : "application/octet-stream");
    }

    public static File saveCoverImage(ContentResolver resolver, File videoFile, File cacheDir, int itemIndex) {
        byte[] thumbData = Interpolator.readThumbnail(resolver, Uri.fromFile(videoFile));
        if (thumbData == null) {
            return null;
        }
        File coverFile = new File(cacheDir, itemIndex + "-cover.jpg");
        try {
            FileOutputStream sm = new FileOutputStream(coverFile);
            try {
                sm.write(thumbData);
                sm.getFD().sync();
                sm.close();
                return coverFile;
            } catch (Throwable th) {
                try {
                    sm.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
                throw th;
            }
        } catch (IOException e) {
            if (coverFile.isFile()) {
                coverFile.delete();
            }
            return null;
        }
    }

    private static boolean isAppPrivateFile(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return true;
        }
        try {
            String target = new File(path).getCanonicalPath();
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    public static void deleteRecursively(File dir) {
        if (dir != null && dir.exists()) {
            File[] listFiles2 = dir.listFiles();
            if (listFiles2 != null) {
                for (File file : listFiles2) {
                    deleteRecursively(file);
                }
            }
            dir.delete();
        }
    }

    public static SharedItems collectShareItems(Context context, Intent intent) throws ProtocolException {
        boolean isImage;
        boolean startsWith;
        String action = intent.getAction();
        if (!"android.intent.action.SEND".equals(action)) {
            if (!"android.intent.action.SEND_MULTIPLE".equals(action)) {
                throw shareError("Share action is unsupported", null);
            }
        }
        ArrayList arrayList = new ArrayList();
        CharSequence textExtra = intent.getCharSequenceExtra("android.intent.extra.TEXT");
        if (textExtra != null) {
            if (textExtra.toString().contains("\u0000")) {
                throw shareError("Shared text is invalid", null);
            }
        }
        if (textExtra != null) {
            if (!textExtra.toString().trim().isEmpty()) {
                String text = textExtra.toString();
                OutgoingMessage3.createText(
                        "share-validation", "share-validation", text, null);
                arrayList.add(new ShareContent(MessageType.TEXT, text, null, null, null, 0L));
            }
        }

        Set linkedHashSet = new LinkedHashSet();
        if ("android.intent.action.SEND_MULTIPLE".equals(intent.getAction())) {
            ArrayList streams;
            if (Build.VERSION.SDK_INT >= 33) {
                streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM", Uri.class);
            } else {
                streams = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            }
            if (streams != null) {
                linkedHashSet.addAll(streams);
            }
        } else {
            Uri stream;
            if (Build.VERSION.SDK_INT >= 33) {
                stream = intent.getParcelableExtra("android.intent.extra.STREAM", Uri.class);
            } else {
                stream = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            }
            if (stream != null) {
                linkedHashSet.add(stream);
            }
        }
        ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null) {
                    linkedHashSet.add(uri);
                }
            }
        }
        linkedHashSet.remove(null);
        if (arrayList.size() + linkedHashSet.size() > 10) {
            throw shareError("Too many shared items", null);
        }
        File file = new File(new File(context.getCacheDir(), "received-share"),
                UUID.randomUUID().toString());
        if (!linkedHashSet.isEmpty()) {
            if (!file.mkdirs()) {
                throw shareError("Unable to create share cache", null);
            }
        }

        try {
            Iterator it = linkedHashSet.iterator();
            long totalSize = 0;
            int count = 0;

            while (it.hasNext()) {
                Uri uri2 = (Uri) it.next();
                if ("file".equalsIgnoreCase(uri2.getScheme()) && isAppPrivateFile(context, uri2)) {
                    throw shareError("Shared file cannot be read", null);
                }
                UserIdentity info2 = resolveItemInfo(context.getContentResolver(),
                        intent, uri2, count);
                count++;
                File file2 = new File(file, info2.userId);
                totalSize = copyToFile(context.getContentResolver(), uri2, file2,
                        totalSize);

                String userHash = info2.userHash;
                String fileName = info2.serverUrl;
                String lowerCase = userHash.toLowerCase();
                isImage = lowerCase.startsWith("image/");
                MessageType messageType;
                if (isImage) {
                    messageType = MessageType.IMAGE;
                } else {
                    String lowerCase2 = lowerCase.toLowerCase();
                    messageType = MessageType.FILE;
                    startsWith = lowerCase2.startsWith("video/");
                    // 1 = file, 2 = image, 3 = video
                    int i2 = 1;
                    if (!startsWith) {
                        String typeFromUrl = URLConnection.guessContentTypeFromName(fileName);
                        if (typeFromUrl != null) {
                            if (typeFromUrl.startsWith("image/")) {
                                i2 = 2;
                            } else if (typeFromUrl.startsWith("video/")) {
                                i2 = 3;
                            }
                        }
                    } else {
                        i2 = 3;
                    }

                    if (i2 == 3) {
                        messageType = MessageType.VIDEO;
                    } else if (i2 == 2) {
                        messageType = MessageType.IMAGE;
                    }
                }

                String coverPath = null;
                if (messageType == MessageType.VIDEO) {
                    File saveCoverImage = saveCoverImage(context.getContentResolver(),
                            file2, file, count);
                    if (saveCoverImage != null) {
                        coverPath = saveCoverImage.toURI().toString();
                    } else {
                        // A video without a cover is shared as a plain file
                        messageType = MessageType.FILE;
                    }
                }
                arrayList.add(ShareContent.createFile(
                        messageType, file2.toURI().toString(), info2.serverUrl,
                        file2.length(), coverPath));
            }
        } catch (ProtocolException th) {
            deleteRecursively(file);
            throw th;
        }
        if (!arrayList.isEmpty()) {
            return new SharedItems(file, arrayList);
        }
        throw shareError("Share contains no supported content", null);
    }
}
