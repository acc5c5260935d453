package app.common;

/**
 * What ImFacade.init built, published as ImFacade.instance: the SDK server URL (first), the
 * WebSocket URL or null (second), the auth provider (third), the ChatClient (fourth) and the
 * CallSession (fifth).
 */
public final class SdkRuntime {
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public SdkRuntime(Object first, Object second, Object third, Object fourth, Object fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}
