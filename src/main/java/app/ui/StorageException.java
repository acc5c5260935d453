/*
 * IOException subtype with no members, recognised by its type alone.
 */
package app.ui;

import java.io.IOException;

public final class StorageException extends IOException {
}
