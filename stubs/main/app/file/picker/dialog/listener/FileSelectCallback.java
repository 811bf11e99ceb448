package app.file.picker.dialog.listener;

/**
 * Stands in for the open-source file-picker dialog's selection listener (registries serve that
 * dialog only as an AAR that needs its own resources merged): told the paths the user picked.
 */
public interface FileSelectCallback {
    void onFilesSelected(String[] files);
}
