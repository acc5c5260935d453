/*
 * Roles a conversation member can hold, from plain member up to owner.
 */
package app.chat2;

public enum MemberRole {

    MEMBER,
    ADMIN,
    OWNER;
}
