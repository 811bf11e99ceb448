package app.file.picker.dialog.model;

import java.io.File;

/**
 * Stands in for the open-source file-picker dialog's options (registries serve that dialog only
 * as an AAR that needs its own resources merged): where the dialog lists files, and which.
 * selectionMode 0 picks one entry, selectionType 0 picks files.
 */
public class FilePickerOptions {
    public int selectionMode;
    public int selectionType;
    public File rootDir;
    /**
     * The file name endings listed, without the dot.
     */
    public String[] extensions;
}
