package app.file.picker.dialog.view;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.file.picker.dialog.listener.FileSelectCallback;
import app.file.picker.dialog.model.FilePickerOptions;

/**
 * Stands in for the open-source file-picker dialog the app uses below Android 10 (registries
 * serve it only as an AAR that needs its own resources merged). It lists the folders and the
 * files with the options' extensions under the current folder, from the options' root; a folder
 * opens, a file is the one picked.
 */
public class FilePickerDialog {
    private final Context context;
    private final FilePickerOptions options;
    private FileSelectCallback callback;

    public FilePickerDialog(Context context, FilePickerOptions options) {
        this.context = context;
        this.options = options;
    }

    public void setSelectionListener(FileSelectCallback callback) {
        this.callback = callback;
    }

    public void show() {
        show(options.rootDir);
    }

    private void show(File dir) {
        File[] listed = dir.listFiles(file -> file.isDirectory() || hasExtension(file.getName()));
        List<File> files = new ArrayList<>(Arrays.asList(listed == null ? new File[0] : listed));
        files.sort(null);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).isDirectory() ? files.get(i).getName() + "/" : files.get(i).getName();
        }
        new AlertDialog.Builder(context).setTitle(dir.getPath()).setItems(names, (dialog, which) -> {
            File file = files.get(which);
            if (file.isDirectory()) {
                show(file);
            } else if (callback != null) {
                callback.onFilesSelected(new String[]{file.getPath()});
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private boolean hasExtension(String name) {
        for (String extension : options.extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }
}
