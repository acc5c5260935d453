/*
 * Accepts only directories when a directory is listed with a FileFilter.
 */
package app.ui;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {

    @Override
    public final boolean accept(File path) {
        return path.isDirectory();
    }
}
