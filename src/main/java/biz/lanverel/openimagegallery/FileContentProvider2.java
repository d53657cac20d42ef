/*
 * File content provider that maps URIs onto two roots: the public Downloads folder and an
 * img_cache folder in the app cache. resolvePath turns a URI into an absolute path, and query
 * lists that path through buildCursor. openFile reruns query, requires a single row and opens that
 * row's data path with the flags from getOpenMode. getType answers from the same resolved path,
 * inserts return null, and updates and deletes throw.
 */
package biz.lanverel.openimagegallery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

public class FileContentProvider2 extends ContentProvider {

    /**
     * Maps the open-mode strings of ContentProvider.openFile to ParcelFileDescriptor flags. For
     * example, "wt" gives write-only plus create plus truncate, and "wa" appends. Any other
     * string, including null, throws FileNotFoundException.
     */
    public static int getOpenMode(final Uri uri, final String mode) throws FileNotFoundException {
        if ("r".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            return ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            return ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE
                    | ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new FileNotFoundException("Bad mode for " + uri + ": "
                    + mode);
        }
    }

    /**
     * Builds rows of id, name, size, path and mime type: one row per entry for a directory, one
     * for a single file, none when the path does not exist or cannot be listed.
     */
    private Cursor buildCursor(String path) {
        String[] columns = new String[5];
        columns[0] = BaseColumns._ID;
        columns[1] = OpenableColumns.DISPLAY_NAME;
        columns[2] = OpenableColumns.SIZE;
        columns[3] = MediaStore.MediaColumns.DATA;
        columns[4] = "mime_type";

        MatrixCursor result = new MatrixCursor(columns);
        int id = 0;
        // Traverse from path root.
        File rootPath = new File(path);
        if (rootPath.isDirectory()) {
            // An unreadable directory lists as null and gives no rows.
            File[] files = rootPath.listFiles();
            for (File file : files != null ? files : new File[0]) {
                addFileRow(result, file, id++, file.getAbsolutePath(), "");
            }
        } else if (rootPath.isFile()) {
            String mimeType = "";
            // Types come from a case-sensitive suffix match with no dot, so "photo.JPG" is
            // labelled text/plain.
            if (rootPath.getName().endsWith("jpg")
                    || rootPath.getName().endsWith("jpeg")
                    || rootPath.getName().endsWith("jpe")) {
                mimeType = "image/jpeg";
                path = rootPath.getAbsolutePath();
            } else if (rootPath.getName().endsWith("png")) {
                mimeType = "image/png";
                path = rootPath.getAbsolutePath();
            } else if (rootPath.getName().endsWith("gif")) {
                mimeType = "image/gif";
                path = rootPath.getAbsolutePath();
            } else {
                mimeType = "text/plain";
                path = rootPath.getAbsolutePath();
            }
            addFileRow(result, rootPath, id++, path, mimeType);
        }
        return result;
    }

    public static String resolvePath(Context context, Uri uri) {
        // The whole URI is URL-decoded before parsing, so an escaped name such as a%20b.jpg
        // becomes the segment "a b.jpg".
        uri = Uri.parse(URLDecoder.decode(uri.toString()));
        List<String> segments = uri.getPathSegments();
        String relativePath = "";

        // The first could be "files" and the last the target filename.
        boolean external = false;
        boolean internal = false;
        // Example: segments [cache, a.jpg] set internal and leave relativePath as "a.jpg". Any
        // segment other than the three markers overwrites relativePath, so only the last such
        // segment survives.
        for (String segment : segments) {
            if (segment.equals("files")) {
                continue;
            }

            if (segment.equals("external")) {
                external = true;
                continue;
            }

            if (segment.equals("cache")) {
                internal = true;
                continue;
            }

            relativePath = segment;
        }

        String absolutePath = "";
        // With no root marker the result stays an empty string. If both markers occur, the cache
        // root wins because it is applied last.
        if (external) {
            absolutePath = resolveInside(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), relativePath);
        }

        if (internal) {
            absolutePath = resolveInside(new File(context.getCacheDir(), "img_cache"), relativePath);
        }

        return absolutePath;
    }

    /**
     * Resolves relativePath under base and returns it only if its canonical form is base itself or
     * lies below it. Otherwise, or when canonicalisation fails, it returns an empty string.
     * Example: with base /c/img_cache, "a.jpg" passes, while ".." resolves to /c and is refused.
     * Appending the separator stops a sibling such as /c/img_cache2 from matching the prefix.
     */
    private static String resolveInside(File base, String relativePath) {
        File file = new File(base, relativePath);
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (filePath.equals(basePath) || filePath.startsWith(basePath + File.separator)) {
                return file.getAbsolutePath();
            }
        } catch (IOException e) {
            // Unresolvable paths are treated as not found.
        }
        return "";
    }

    private void addFileRow(final MatrixCursor result, final File file,
                            final int id, final String path, final String mimeType) {
        String name = file.getName();
        // Values must follow the order of the five columns set up in buildCursor.
        result.addRow(new Object[]{id, name, file.length(),
                path, mimeType});
    }

    protected final ParcelFileDescriptor openPath(final Uri uri,
                                                  final String mode) throws FileNotFoundException {
        String path = null;
        int count = 0;
        String[] projection = new String[]{MediaStore.MediaColumns.DATA};
        // Runs this provider's own query, which ignores the projection, so the cursor carries all
        // five columns and DATA is found by name.
        Cursor cursor = query(uri, projection, null, null, null);

        if (cursor != null) {
            count = cursor.getCount();
        }

        // Exactly one row is required. A null cursor, or a path that is missing or cannot be
        // listed, counts as zero rows and throws "No entry".
        if (count != 1) {
            if (cursor != null) {
                cursor.close();
            }
            if (count == 0) {
                throw new FileNotFoundException("No entry for " + uri);
            } else {
                throw new FileNotFoundException("Multiple items at " + uri);
            }
        }
        cursor.moveToFirst();
        int dataPos = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        // getColumnIndex returns -1 when the column is absent, which leaves path null and raises
        // the error below.
        if (dataPos >= 0) {
            path = cursor.getString(dataPos);
        }
        cursor.close();
        if (path == null) {
            throw new FileNotFoundException("Column " + MediaStore.MediaColumns.DATA + " not found.");
        }
        // The mode is checked only after the path lookup, so a bad mode on a missing file reports
        // the missing entry first.
        int modeBits = getOpenMode(uri, mode);
        return ParcelFileDescriptor.open(new File(path), modeBits);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Deletes are not supported.");
    }

    @Override
    public String getType(final Uri uri) {
        String path = resolvePath(getContext(), uri);
        File file = new File(path);
        String mimeType = "";
        // Non-image files get a custom file type here, while buildCursor reports the same files as
        // text/plain.
        if (file.isDirectory()) {
            mimeType = "vnd.android.cursor.dir/vnd.openimagegallery.dir";
        } else if (file.isFile()) {
            if (file.getName().endsWith("jpg")
                    || file.getName().endsWith("jpeg")
                    || file.getName().endsWith("jpe")) {
                mimeType = "image/jpeg";
            } else if (file.getName().endsWith("png")) {
                mimeType = "image/png";
            } else if (file.getName().endsWith("gif")) {
                mimeType = "image/gif";
            } else {
                mimeType = "vnd.android.cursor.dir/vnd.openimagegallery.file";
            }
        } else {
            // Neither a file nor a directory.
            mimeType = null;
        }
        return mimeType;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri,
                                         final String mode) throws FileNotFoundException {
        return openPath(uri, mode);
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection,
                        final String selection, final String[] selectionArgs, final String sortOrder) {
        // Projection, selection, arguments and sort order are all ignored, and every cursor has
        // the same five columns from buildCursor.
        return buildCursor(resolvePath(getContext(), uri));
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues,
                      final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Updates are not supported.");
    }
}
