/*
 * Filename filter whose mode picks a single case-sensitive suffix: 0 accepts names ending in
 * .json, 1 accepts .image, and any other value accepts .m4a.
 */
package app.chat2;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilter extends Object implements FilenameFilter {

    public final int mode;

    public ExtensionFilter(final int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(final File directory, final String fileName) {
        switch(this.mode) {
            case 0:
                return fileName.endsWith(".json");
            case 1:
                return fileName.endsWith(".image");
            default:
                return fileName.endsWith(".m4a");
        }
    }
}
