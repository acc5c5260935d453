/*
 * Maps a file name's extension to a short badge label and to a badge colour resource. Both methods
 * take the text after the last dot only when the dot is not the final character, and they compare
 * it case-insensitively.
 */
package app.ui;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public abstract class FileTypes {
    public static final HashSet<String> docExtensions = new HashSet<>(Arrays.asList("doc", "docx", "odt", "rtf", "txt"));
    public static final HashSet<String> sheetExtensions = new HashSet<>(Arrays.asList("csv", "ods", "xls", "xlsx"));
    public static final HashSet<String> slideExtensions = new HashSet<>(Arrays.asList("odp", "ppt", "pptx"));
    public static final HashSet<String> archiveExtensions = new HashSet<>(Arrays.asList("7z", "gz", "rar", "tar", "zip"));
    /**
     * Returns the uppercased extension cut to 4 characters, or "FILE" when there is none. For
     * example, "a.b.xlsx" gives "XLSX", "scan.jpeg2000" gives "JPEG", and both "README" and
     * "notes." give "FILE".
     */
    public static String extensionLabel(String name) {
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 && dot + 1 < name.length() ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        if (ext.isEmpty()) ext = "FILE";
        ext = ext.toUpperCase(Locale.ROOT);
        return ext.length() > 4 ? ext.substring(0, 4) : ext;
    }
    // Color resource for the file's extension badge
    public static int getFileIcon(final String fileName) {
        final int dot = fileName.lastIndexOf('.');
        final String ext = dot >= 0 && dot + 1 < fileName.length() ? fileName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        // Lowercasing makes "REPORT.PDF" match here. Names with no extension, or an unlisted one,
        // get the final default resource.
        if ("pdf".equals(ext)) return 2131099781;
        if (docExtensions.contains(ext)) return 2131099779;
        if (sheetExtensions.contains(ext)) return 2131099782;
        if (slideExtensions.contains(ext)) return 2131099783;
        if (archiveExtensions.contains(ext)) return 2131099778;
        return 2131099780;
    }
}
