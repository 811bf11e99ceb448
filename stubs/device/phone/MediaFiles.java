package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the phone's media store (Android's media provider), which Robolectric lacks; the
 * phone's part, not a test helper: AppStart and the tests register it. A file inserted
 * with a RELATIVE_PATH and a DISPLAY_NAME is kept under the public storage root, where
 * Environment.getExternalStoragePublicDirectory puts its folders; its uri opens it for writing
 * and reading, and an update of its DISPLAY_NAME renames it.
 */
public class MediaFiles extends ContentProvider {
    private final Map<Uri, File> files = new ConcurrentHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(null), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        dir.mkdirs();
        Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
        files.put(item, new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(item, () -> open(() -> new FileOutputStream(files.get(item))));
        resolver.registerInputStreamSupplier(item, () -> open(() -> new FileInputStream(files.get(item))));
        return item;
    }

    static <T> T open(Callable<T> stream) {
        try {
            return stream.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        File file = files.get(uri);
        File renamed = new File(file.getParentFile(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        files.put(uri, renamed);
        return file.renameTo(renamed) ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
