package app.chat2;

import app.auth.ImAuthProvider;

/**
 * What ImFacade.init is configured with: the SDK server URL (second; the host client's origin),
 * the WebSocket URL or null (third) and the IM auth provider (fourth).
 */
public final class ImConfig {
    public final String second;
    public final String third;
    public final ImAuthProvider fourth;

    public ImConfig(String wsUrl, ImAuthProvider provider) {
        this.second = (String) provider.client.baseUrl;
        this.third = wsUrl;
        this.fourth = provider;
    }
}
