/*
 * Builds validated, immutable commands for outgoing chat messages. Each static factory checks the
 * ids, local URIs, file names, sizes and limits before it calls the constructor, and it stores the
 * normalized conversation id. The with methods return new instances that move a message on: a
 * prepared video replaces its source, a reply reference is attached, or uploaded media is
 * recorded. The preparing flag and the media field together decide what needsUpload reports.
 * matches compares a command with a received Message2 by type, reply reference and per-type
 * content.
 */
package app.chat2;

import app.compat.CompatHelper;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Objects;

/**
 * All fields are final, so every change of state is made by building a new instance through a
 * factory or a with method.
 */
public final class 
OutgoingMessage3 
{
	public final String conversationId;
	public final String clientMessageId;
	public final MessageType type;
	public final String text;
	public final Mentions replyInfo;
	public final String localUri;
	public final String thumbnailUri;
	public final Long duration;
	public final String fileName;
	public final Long fileSize;
	public final Long uploadLimit;
	public final Long maxDurationMs;
	public final MediaAttachment media;
	public final UserIdentity contact;
	public final ReplyRef replyRef;
	/**
	 * Only createVideo sets this to true, and withPreparedVideo clears it. While it is true,
	 * needsUpload reports false and withMedia throws.
	 */
	public final boolean preparing;
	/**
	 * The constructor does no validation of its own; the factories and with methods run their
	 * checks before they call it.
	 */
	public OutgoingMessage3(
		String conversationId, String clientMessageId, MessageType type,
		String text, Mentions reply, String localUri,
		String thumbnail, Long duration, String fileName, Long fileSize,
		Long uploadLimit, Long maxDuration, MediaAttachment media,
		UserIdentity contact, ReplyRef replyRef, boolean preparing)
	{
		this.conversationId = conversationId;
		this.clientMessageId = clientMessageId;
		this.type = type;
		this.text = text;
		this.replyInfo = reply;
		this.localUri = localUri;
		this.thumbnailUri = thumbnail;
		this.duration = duration;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.uploadLimit = uploadLimit;
		this.maxDurationMs = maxDuration;
		this.media = media;
		this.contact = contact;
		this.replyRef = replyRef;
		this.preparing = preparing;
	}
	public static OutgoingMessage3 createText(
		String conversationId, String clientMessageId, String text,
		Mentions replyInfo) throws ProtocolException
	{
		// The stored conversation id is the normalized one that validateIds returns, while
		// clientMessageId is kept exactly as given.
		String normalized = validateIds(conversationId, clientMessageId);
		checkText(text);
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.TEXT, text, replyInfo, null,
			null, null, null, null, null, null, null, null, null, false);
	}
	public static OutgoingMessage3 createImage(
		long maxBytes, String conversationId, String clientMessageId,
		String localUri) throws ProtocolException
	{
		String normalized = validateIds(conversationId, clientMessageId);
		checkLocalUri(localUri);
		checkUploadLimit(maxBytes);
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.IMAGE, null, null, localUri,
			null, null, null, null, maxBytes, null, null, null, null, false);
	}
	public static OutgoingMessage3 createVoice(
		String conversationId, String clientMessageId, String localUri,
		long durationMs, long maxBytes, long maxDurationMs)
		throws ProtocolException
	{
		String normalized = validateIds(conversationId, clientMessageId);
		checkLocalUri(localUri);
		checkUploadLimit(maxBytes);
		// The limit and the duration must each be at least one second, and the duration may not
		// exceed the limit. With a 60000 ms limit, 500 and 61000 are rejected and 60000 passes.
		if (maxDurationMs < 1000L || durationMs < 1000L
			|| durationMs > maxDurationMs)
		{
			throw invalidArgument("voice duration exceeds the server limit");
		}
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.VOICE, null, null, localUri,
			null, durationMs, null, null, maxBytes, maxDurationMs, null, null,
			null, false);
	}
	public static OutgoingMessage3 createVideo(
		String conversationId, String clientMessageId, String localUri,
		String fileName, long fileSize, long maxBytes, String localUriFile) throws ProtocolException
	{
		String normalized = validateIds(conversationId, clientMessageId);
		checkLocalUri(localUri);
		if (localUriFile != null)
			checkLocalUri(localUriFile);
		checkFileName(fileName);
		checkUploadLimit(maxBytes);
		// Only emptiness is checked here; the size is compared against maxBytes later, when
		// withPreparedVideo supplies the prepared file.
		if (fileSize < 1L)
			throw invalidArgument("video source is empty");
		// The optional localUriFile is stored as thumbnailUri, and preparing starts as true.
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.VIDEO, null, null, localUri,
			localUriFile, null, fileName, fileSize, maxBytes, null, null, null,
			null, true);
	}
	public static OutgoingMessage3 createPendingVideo(
		String conversationId, String clientMessageId, String sourceUri,
		String fileName, long sourceSize, long maxBytes,
		String future_ffmpeg_support) throws ProtocolException
	{
		String normalized = validateIds(conversationId, clientMessageId);
		checkLocalUri(sourceUri);
		if (future_ffmpeg_support != null)
			checkLocalUri(future_ffmpeg_support);
		checkFileName(fileName);
		checkUploadLimit(maxBytes);
		// Passing false here rejects a zero-byte source, while createFile passes true and accepts
		// empty files.
		checkMediaSize(sourceSize, maxBytes, false);
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.VIDEO, null, null, sourceUri,
			future_ffmpeg_support, null, fileName, sourceSize, maxBytes, null,
			null, null, null, false);
	}
	public static OutgoingMessage3 createFile(String conversationId, String clientMessageId, String sourceUri,
                                    String filePath, long fileSize, long maxBytes) throws ProtocolException
	{
		String normalized = validateIds(conversationId, clientMessageId);
		checkLocalUri(sourceUri);
		checkFileName(filePath);
		checkUploadLimit(maxBytes);
		checkMediaSize(fileSize, maxBytes, true);
		return new OutgoingMessage3(
			normalized, clientMessageId, MessageType.FILE, null, null, sourceUri,
			null, null, filePath, fileSize, maxBytes, null, null, null,
			null, false);
	}
	public boolean needsUpload()
	{
		// Returns true for a media type only when nothing has been uploaded yet and no video
		// preparation is pending. TEXT and CONTACT always return false.
		return (type == MessageType.IMAGE || type == MessageType.VOICE || type == MessageType.VIDEO || type == MessageType.FILE)
				&& media == null && !preparing;
	}
	public OutgoingMessage3 withPreparedVideo(
		long size, String uri,
		String fileName, String future_ffmpeg_support) throws ProtocolException
		{
		// This succeeds only on a VIDEO command from createVideo that is still preparing and has
		// no media, so a second call throws.
		if (type != MessageType.VIDEO || !preparing || media != null)
			throw CompatHelper.protocolError("Outgoing video preparation state changed");
		checkLocalUri(uri);
		if (future_ffmpeg_support != null)
			checkLocalUri(future_ffmpeg_support);
		checkFileName(fileName);
		// Lowercasing with Locale.ROOT makes "CLIP.MP4" pass whatever the default locale is.
		if (!fileName.toLowerCase(Locale.ROOT).endsWith(".mp4"))
			throw invalidArgument("prepared video must be MP4");
		// This holds the maxBytes given to createVideo, which is now applied to the prepared
		// file's size.
		Long limit = uploadLimit;
		if (limit == null)
			throw new IllegalStateException("Not a media command");
		checkMediaSize(size, limit, false);
		// The copy keeps the replyRef but clears the duration, media and contact, and sets
		// preparing to false, so needsUpload now reports true.
		return new OutgoingMessage3(
			conversationId, clientMessageId, type, null, null, uri, future_ffmpeg_support,
			null, fileName, size, uploadLimit, null, null, null, replyRef, false);
	}
	public OutgoingMessage3 withReplyRef(ReplyRef replyRef)
	{
		// A null argument returns the same instance, so this method cannot clear an existing reply
		// reference.
		if (replyRef == null)
			return this;
		return new OutgoingMessage3(
			conversationId, clientMessageId, type, text, replyInfo, localUri,
			thumbnailUri, duration, fileName, fileSize, uploadLimit,
			maxDurationMs, media, contact, replyRef, preparing);
	}
	public OutgoingMessage3 withMedia(MediaAttachment media) throws ProtocolException
	{
		// media must not be null, since isImage is called on it. TEXT and CONTACT commands are
		// never compatible.
		boolean compatible = type == MessageType.IMAGE && media.isImage()
			|| type == MessageType.VOICE && media.isAudio()
			|| type == MessageType.VIDEO && media.isVideo()
			|| type == MessageType.FILE && media.isDocument();
		if (!compatible || localUri == null || preparing)
		{
			throw CompatHelper.protocolError("Uploaded media does not match the message command");
		}
		// The contact is dropped and media is set, so needsUpload reports false for the result.
		return new OutgoingMessage3(
			conversationId, clientMessageId, type, null, null, localUri, thumbnailUri,
			duration, fileName, fileSize, uploadLimit, maxDurationMs, media, null,
			replyRef, false);
	}
	public String getConversationId()
	{
		return conversationId;
	}
	public boolean matches(Message2 message)
	{
		if (this.type != message.type)
			return false;
		ReplyRef quote = message.quote;
		ReplyRef reply = this.replyRef;
		// Returns false when only one side has a reply reference, or when both have one and their
		// quoted message ids differ. References with no reply on either side pass on to the type
		// checks.
		if (reply == null ? quote != null : quote == null
			|| !reply.messageId.equals(quote.messageId))
		{
			return false;
		}
		// createText rejects a null text, and Objects.equals treats two null mention values as
		// equal.
		if (this.type == MessageType.TEXT)
			return this.text.equals(message.text)
				&& Objects.equals(this.replyInfo, message.mentions);
		// Contacts are compared only by serverUrl.
		if (this.type == MessageType.CONTACT)
			return this.contact != null && message.contact != null
				&& this.contact.serverUrl.equals(message.contact.serverUrl);
		// A media command that has not yet received withMedia never matches, because its media is
		// null.
		if (this.type == MessageType.IMAGE || this.type == MessageType.VOICE
			|| this.type == MessageType.VIDEO || this.type == MessageType.FILE)
			return this.media != null && message.media != null
				&& this.media.isSameAs(message.media);
		return false;
	}
	public static ProtocolException invalidArgument(String message)
	{
		return new ProtocolException(ErrorCode.INVALID_ARGUMENT, message);
	}
	// Number of bytes the value takes in strict UTF-8.
	public static int utf8Length(String value, String name) throws ProtocolException
	{
		try
		{
			// A new encoder is built on each call because CharsetEncoder keeps state and is not
			// safe to share. With REPORT, an unpaired surrogate throws instead of being replaced.
			// For example, "a😀" measures 1 + 4 = 5 bytes.
			CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
			CodingErrorAction action = CodingErrorAction.REPORT;
			return encoder.onMalformedInput(action).onUnmappableCharacter(action)
				.encode(CharBuffer.wrap(value)).remaining();
		}
		catch (CharacterCodingException e)
		{
			// The caller's name appears in the error message, for example "text must be valid
			// UTF-8".
			throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, name.concat(" must be valid UTF-8"), e, 0);
		}
	}
	public static void checkFileName(String fileName) throws ProtocolException
	{
		Objects.requireNonNull(fileName, "fileName");
		int length = utf8Length(fileName, "fileName");
		// The length is counted in UTF-8 bytes from 1 to 255. Comparing against trim rejects
		// leading or trailing characters at or below U+0020, so " a.txt" fails. Either slash
		// separator is also rejected.
		if (length < 1 || length > 255 || !fileName.equals(fileName.trim())
			|| fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0)
		{
			throw invalidArgument("fileName is invalid");
		}
		int codePoint;
		// The index advances by Character.charCount, so a surrogate pair counts as one code point
		// and moves the index by 2.
		for (int index = 0; index < fileName.length(); index += Character.charCount(codePoint))
		{
			codePoint = fileName.codePointAt(index);
			if (Character.isISOControl(codePoint))
				throw invalidArgument("fileName is invalid");
		}
	}
	// Returns the normalized conversation id.
	public static String validateIds(String conversationId, String clientMessageId) throws ProtocolException
	{
		Objects.requireNonNull(conversationId, "conversationId");
		Objects.requireNonNull(clientMessageId, "clientMessageId");
		int index = 0;
		String normalized;
		try
		{
			// The ConversationId parse failure, an IllegalArgumentException, is rethrown as an
			// INVALID_ARGUMENT ProtocolException.
			normalized = ConversationId.parse(conversationId).value;
		}
		catch (IllegalArgumentException e)
		{
			throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "conversationId is invalid", e, 0);
		}
		int length = utf8Length(clientMessageId, "clientMessageId");
		// The bound is in bytes, not chars. For example, 64 two-byte characters come to exactly
		// 128 and pass.
		if (length < 1 || length > 128)
			throw invalidArgument("clientMessageId must contain 1 to 128 UTF-8 bytes");
		int codePoint;
		for (; index < clientMessageId.length(); index += Character.charCount(codePoint))
		{
			codePoint = clientMessageId.codePointAt(index);
			if (Character.isISOControl(codePoint))
				throw invalidArgument("clientMessageId must not contain control characters");
		}
		return normalized;
	}
	// allowEmpty permits a size of zero.
	public static void checkMediaSize(long size, long maxBytes, boolean allowEmpty) throws ProtocolException
	{
		// With maxBytes 1000, a size of 1000 passes, 1001 fails, and 0 passes only when allowEmpty
		// is true.
		if (size < (allowEmpty ? 0L : 1L) || size > maxBytes)
			throw invalidArgument("media file exceeds the server limit");
	}
	public static void checkLocalUri(String localUri) throws ProtocolException
	{
		Objects.requireNonNull(localUri, "localUri");
		// This counts UTF-16 chars and runs before parsing, so very long input is never parsed.
		if (localUri.length() > 4096)
			throw invalidArgument("localUri is too long");
		try
		{
			String scheme = new URI(localUri).getScheme();
			// The scheme check ignores case. A plain path such as "/sdcard/a.jpg" has no scheme
			// and is rejected.
			if (scheme == null || !"content".equalsIgnoreCase(scheme) && !"file".equalsIgnoreCase(scheme))
				throw invalidArgument("localUri must use content or file scheme");
		}
		catch (URISyntaxException e)
		{
			throw new ProtocolException(ErrorCode.INVALID_ARGUMENT, "localUri is invalid", e, 0);
		}
	}
	public static void checkUploadLimit(long maxBytes) throws ProtocolException
	{
		if (maxBytes < 1L)
			throw invalidArgument("media upload limit is invalid");
	}
	public static void checkText(String text) throws ProtocolException
	{
		Objects.requireNonNull(text, "text");
		// The byte limit runs first, so malformed UTF-8 is reported before the blank-content
		// check.
		if (utf8Length(text, "text") > 20000)
			throw invalidArgument("text exceeds the 20000-byte UTF-8 limit");
		int codePoint;
		// The loop returns at the first code point that is neither whitespace nor a space char.
		// Because isSpaceChar is also checked, U+00A0 counts as blank. An empty string skips the
		// loop and is rejected.
		for (int index = 0; index < text.length(); index += Character.charCount(codePoint))
		{
			codePoint = text.codePointAt(index);
			if (!Character.isWhitespace(codePoint) && !Character.isSpaceChar(codePoint))
				return;
		}
		throw invalidArgument("text must contain non-whitespace content");
	}
}
