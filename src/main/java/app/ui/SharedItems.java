package app.ui;

import java.io.File;
import java.util.ArrayList;

/**
 * Items read from a share intent (ShareContent, text first) and the cache folder holding their
 * copied files, which the share screen deletes when it is done.
 */
public final class SharedItems {
    public final File file;
    public final ArrayList items;

    public SharedItems(File file, ArrayList items) {
        this.file = file;
        this.items = items;
    }
}
