/*
 * Static helpers for handing a local file to other apps. They build a FileProvider uri, pick a
 * MIME type, classify a file as image, video or plain file, flag risky types and launch a share
 * chooser. Extension checks go through getFileExtension, which lowercases the text after the last
 * dot. In getMediaKind and isDangerousFile, a blocked extension overrides any MIME type.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class FileShareUtils {
	/**
	 * Media kinds returned by getMediaKind.
	 */
	static final int MEDIA_IMAGE = 1;
	static final int MEDIA_VIDEO = 2;
	static final int MEDIA_FILE = 3;
	/**
	 * Lowercase extensions that make a file count as a plain file and as dangerous, whatever its
	 * MIME type.
	 */
	public static final HashSet BLOCKED_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"apk", "bat", "cmd", "com", "dex", "exe", "jar", "js", "msi", "ps1", "scr", "sh", "vbs"}));

	public static Uri getFileUri(Context ctx, File file) {
		// The authority is the package name plus a fixed suffix, so it has to match the
		// FileProvider registered for this app.
		String authority = ctx.getPackageName() + ".melnobex.files";
		return FileProvider.getUriForFile(ctx, authority, file);
	}

	public static int getMediaKind(String fileName, String mimeType) {
		if (BLOCKED_EXTENSIONS.contains(getFileExtension(fileName))) {
			return MEDIA_FILE;
		}
		String normalized;
		// The declared MIME type is checked first. If it names neither image nor video, the
		// extension's mapped type is tried. For example, "clip.MP4" declared as
		// application/octet-stream maps "mp4" to a video type and yields MEDIA_VIDEO.
		if (mimeType == null) {
			normalized = "";
		} else {
			normalized = mimeType.trim().toLowerCase(Locale.ROOT);
		}
		if (normalized.startsWith("image/")) {
			return MEDIA_IMAGE;
		}
		if (normalized.startsWith("video/")) {
			return MEDIA_VIDEO;
		}
		String ext = getFileExtension(fileName);
		String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mapped != null && mapped.startsWith("image/")) {
			return MEDIA_IMAGE;
		}
		if (mapped != null && mapped.startsWith("video/")) {
			return MEDIA_VIDEO;
		} else {
			return MEDIA_FILE;
		}
	}

	public static String resolveMimeType(Context ctx, Uri uri, String fileName, String mimeType) {
		// Order of preference: the caller's trimmed type unless it is blank or octet-stream, then
		// the resolver's type for content uris, then the extension mapping, and finally
		// octet-stream.
		if (mimeType != null && !mimeType.trim().isEmpty()) {
			if (!"application/octet-stream".equalsIgnoreCase(mimeType.trim())) {
				return mimeType.trim();
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			ContentResolver resolver = ctx.getContentResolver();
			String contentType = resolver.getType(uri);
			if (contentType != null && !contentType.trim().isEmpty()) {
				return contentType;
			}
		}
		String ext = getFileExtension(fileName);
		String mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (mapped != null) {
			return mapped;
		} else {
			return "application/octet-stream";
		}
	}

	public static String getFileExtension(String fileName) {
		// 46 is the '.' character. With no dot, or a dot at the end, the result is empty. For
		// example, "report." gives "" and "a.tar.GZ" gives "gz".
		int dotIndex = fileName.lastIndexOf(46);
		if (dotIndex < 0 || dotIndex + 1 >= fileName.length()) {
			return "";
		} else {
			String sub = fileName.substring(dotIndex + 1);
			return sub.toLowerCase(Locale.ROOT);
		}
	}

	// A missing or empty MIME type is treated as dangerous.
	public static boolean isDangerousFile(String fileName, String mimeType) {
		String ext = getFileExtension(fileName);
		if (BLOCKED_EXTENSIONS.contains(ext)) {
			return true;
		}
		// A non-empty type is still dangerous when it is octet-stream, x-msdownload or the Android
		// package type, or when it starts with application/x-executable.
		if (mimeType != null && !mimeType.trim().isEmpty()) {
			String lower = mimeType.toLowerCase(Locale.ROOT);
			if (!"application/octet-stream".equals(lower)) {
				if (!"application/x-msdownload".equals(lower)) {
					if (!"application/vnd.android.package-archive".equals(lower)) {
						String prefix = "application/x-executable";
						if (!lower.startsWith(prefix)) {
							return false;
						}
					}
				}
			}
			return true;
		}
		return true;
	}

	// Returns 1 when the chooser started, 2 when no activity was found, 3 on any other failure.
	public static int shareFile(Context ctx, Uri uri, String fileName, String mimeType) {
		String resolvedType = resolveMimeType(ctx, uri, fileName, mimeType);
		// Flag 1 (FLAG_GRANT_READ_URI_PERMISSION) is set on both the share intent and the chooser.
		// The ClipData also carries the uri, so the read grant reaches the receiving app.
		Intent intent = new Intent("android.intent.action.SEND").setType(resolvedType).putExtra("android.intent.extra.STREAM", uri);
		ClipData clip = ClipData.newRawUri(fileName, uri);
		intent.addFlags(1);
		intent.setClipData(clip);
		Intent chooser = Intent.createChooser(intent, null);
		chooser.addFlags(1);
		try {
			ctx.startActivity(chooser);
			return 1;
		} catch (ActivityNotFoundException ex) {
			return 2;
		} catch (RuntimeException ex) {
			return 3;
		}
	}
}
