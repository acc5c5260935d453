/*
 * Describes one item to share. createFile checks the type, the URIs and the file name, then picks
 * the final type and the minimum allowed size. validateUri accepts only URIs with the file or
 * content scheme. The public constructor does no checks, and ShareSession uses it to build text
 * items.
 */
package app.chat2;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class ShareContent {
    public final MessageType type;
    public final String text;
    public final String localUri;
    public final String thumbnailUri;
    public final String fileName;
    public final long size;

    public ShareContent(
            MessageType type, String text, String localUri,
            String thumbnailUri, String fileName, long size) {
        this.type = type;
        this.text = text;
        this.localUri = localUri;
        this.thumbnailUri = thumbnailUri;
        this.fileName = fileName;
        this.size = size;
    }

    public static ShareContent createFile(
            MessageType type, String localUri, String fileName,
            long size, String thumbnailUri)
            throws ProtocolException {
        if (type != MessageType.IMAGE && type != MessageType.VIDEO &&
                type != MessageType.FILE) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT, "Shared content type is unsupported");
        }
        // A null localUri or fileName raises NullPointerException, not ProtocolException.
        Objects.requireNonNull(localUri, "localUri");
        Objects.requireNonNull(fileName, "fileName");
        validateUri(localUri, "Shared file URI is invalid");
        if (thumbnailUri != null) {
            // Only a video may have a thumbnail. An image or a plain file with a thumbnail is
            // rejected.
            if (type != MessageType.VIDEO) {
                throw new ProtocolException(
                        ErrorCode.INVALID_ARGUMENT,
                        "Only shared videos can have a thumbnail");
            }
            validateUri(thumbnailUri, "Shared video thumbnail URI is invalid");
        }
        // A video without a thumbnail is downgraded to FILE. For example, VIDEO with a null
        // thumbnailUri becomes FILE, and the size check below then allows size 0.
        MessageType finalType =
                type == MessageType.VIDEO && thumbnailUri == null
                        ? MessageType.FILE
                        : type;
        String trimmed = fileName.trim();
        boolean unsafe = false;
        // Walks the name by code point, so a surrogate pair is checked as one character. The loop
        // stops at the first ISO control character.
        for (int offset = 0; offset < trimmed.length();) {
            int character = trimmed.codePointAt(offset);
            if (Character.isISOControl(character)) {
                unsafe = true;
                break;
            }
            offset += Character.charCount(character);
        }
        // The name is rejected rather than silently trimmed if it has leading or trailing
        // whitespace; " a.png" fails. The 255 limit counts UTF-8 bytes, so 128 two-byte characters
        // (256 bytes) fail. Forward and back slashes are rejected.
        if (trimmed.isEmpty() ||
                !trimmed.equals(fileName) ||
                trimmed.getBytes(StandardCharsets.UTF_8).length > 255 ||
                trimmed.indexOf('/') >= 0 || trimmed.indexOf('\\') >= 0 || unsafe) {
            throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "Shared file name is invalid");
        }
        // A plain file may be empty, but an image or a video thumbnail-carrying video needs at
        // least one byte.
        long minimumSize = finalType == MessageType.FILE ? 0L : 1L;
        if (size < minimumSize) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT, "Shared file size is invalid");
        }
        return new ShareContent(
                finalType, null, localUri, thumbnailUri, trimmed, size);
    }

    public static void validateUri(String value, String message)
            throws ProtocolException {
        String scheme;
        try {
            // Malformed syntax raises IllegalArgumentException, which is wrapped here. A relative
            // URI has a null scheme and then fails the scheme check below.
            scheme = URI.create(value).getScheme();
        } catch (IllegalArgumentException error) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT, message, error, 0);
        }
        if (!"file".equalsIgnoreCase(scheme) &&
                !"content".equalsIgnoreCase(scheme)) {
            throw new ProtocolException(
                    ErrorCode.INVALID_ARGUMENT, "Shared file URI is unsupported");
        }
    }
}
