package app.chat2;

/**
 * Immutable three-slot holder. As ConversationRecord2.settings it carries the page's user summary,
 * its Conversation and the page message; ChatDiagnostics reads the Conversation from second.
 */
public final class Triple {
    public final Object first;
    public final Object second;
    public final Object third;

    public Triple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
