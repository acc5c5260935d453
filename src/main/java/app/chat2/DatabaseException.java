/*
 * Marks database failures with its own SQLiteException subtype carrying only a message.
 */
package app.chat2;

import android.database.sqlite.SQLiteException;

public final class DatabaseException extends SQLiteException {
    public DatabaseException(String message) {
        super(message);
    }
}
