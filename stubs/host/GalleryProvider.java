// Stand-in for the device's gallery (the host's MediaStore provider, absent under Robolectric): it lists the images
// of the folder that the setting pdfmaker.gallery names and saves new entries there. A run or test registers it for the authority "media".
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class GalleryProvider extends ContentProvider {
    private static final long INSERTED_IDS = 1_000_000;
    private final List<File> inserted = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> images = new ArrayList<>();
        String dir = System.getProperty("pdfmaker.gallery");
        if (dir != null) collect(new File(dir), images);
        // Newest first, as the gallery's DATE_MODIFIED DESC order gives them.
        images.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (int i = 0; i < images.size(); i++) {
            File f = images.get(i);
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                row[c] = value(columns[c], i + 1, f);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, long id, File f) {
        switch (column) {
            case MediaStore.Images.Media._ID:
                return id;
            case MediaStore.Images.Media.DATA:
                return f.getAbsolutePath();
            case MediaStore.Images.Media.DISPLAY_NAME:
                return f.getName();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                return f.getParentFile().getName();
            case MediaStore.Images.Media.SIZE:
                return f.length();
            case MediaStore.Images.Media.DATE_ADDED:
            case MediaStore.Images.Media.DATE_MODIFIED:
                return f.lastModified() / 1000;
            case MediaStore.Images.Media.MIME_TYPE:
                return f.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
            default:
                return null;
        }
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                collect(f, out);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png") || name.endsWith(".bmp")) {
                out.add(f);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A new entry (a saved PDF or picture) is a file at RELATIVE_PATH/DISPLAY_NAME under the gallery folder, which
     * stands for the device's shared storage; openFile then opens it for writing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String dir = System.getProperty("pdfmaker.gallery", System.getProperty("java.io.tmpdir"));
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        // an entry given no name is named from the time, as MediaStore does
        if (name == null) name = System.currentTimeMillis() + "_" + inserted.size() + ".jpg";
        File file = new File(new File(dir, relative != null ? relative : Environment.DIRECTORY_PICTURES), name);
        file.getParentFile().mkdirs();
        inserted.add(file);
        return ContentUris.withAppendedId(uri, INSERTED_IDS + inserted.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri) - INSERTED_IDS;
        if (id < 0 || id >= inserted.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(inserted.get((int) id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
