/*
 * Pairs a group membership state with its conversation config, both stored as given.
 */
package app.chat2;

public final class StateHolder {
    public final GroupMembership state;
    public final Conversation config;

    public StateHolder(GroupMembership state, Conversation config) {
        this.state = state;
        this.config = config;
    }
}
