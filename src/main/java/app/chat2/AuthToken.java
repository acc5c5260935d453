/*
 * Holds one token string in a public final field, set once.
 */
package app.chat2;

public final class AuthToken {

    public final String value;

    public AuthToken(String value) {
        this.value = value;
    }

}
