package app.chat2;

/**
 * Immutable holder linking a name to its Conversation and Message2.
 */
public final class Binding {
    public final String name;
    public final Conversation spec;
    public final Message2 options;

    public Binding(String name, Conversation spec, Message2 options) {
        this.name = name;
        this.spec = spec;
        this.options = options;
    }
}
