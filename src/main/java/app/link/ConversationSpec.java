package app.link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * A web link a scanned QR code may open in the app's WebView: an absolute http or https URL with
 * a host and no user name or password in it (those are a phishing trick and never shown).
 */
public final class ConversationSpec {
    public final URI uri;

    public ConversationSpec(URI uri) {
        this.uri = uri;
    }

    /** Whether url is such a link; only these are loaded inside the result page. */
    public static boolean matches(String url) {
        try {
            parse(url);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The link of url; throws IllegalArgumentException when url is not one (see matches). */
    public static ConversationSpec parse(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Web link is missing");
        }
        URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Web link is invalid", e);
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IllegalArgumentException("Web link must use http or https");
        }
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IllegalArgumentException("Web link has no host");
        }
        if (uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("Web link must not carry credentials");
        }
        return new ConversationSpec(uri);
    }

    /** The host, shown under the title until the page has loaded. */
    public final String host() {
        return uri.getHost();
    }

    /** Host and path of the page being shown (without query), e.g. "example.com/help". */
    public final String getDisplayName() {
        String path = uri.getPath();
        return path == null || path.isEmpty() || "/".equals(path) ? uri.getHost() : uri.getHost() + path;
    }
}
