package com.daldenor.ds3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// Serves the log reports in reports/ read-only, as zip files, to whoever the Uri is shared with.
public final class ReportProvider extends ContentProvider {
    // The app's package name plus ".reports".
    static String authority(Context context) {
        return context.getPackageName() + ".reports";
    }

    // One segment: the report's name.
    static Uri uriOf(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath(file.getName()).build();
    }

    // Maps <authority>/<name> to a file inside reports/, and nothing else whatsoever: no folders
    // in the name, no relative paths and no symbolic link that resolves to anything but a report
    // of ours.
    private File fileOf(Uri uri) {
        Context context = getContext();
        if (context == null || uri.getPathSegments().size() != 1) {
            return null;
        }
        String name = uri.getLastPathSegment();
        // Only names with one of the two report prefixes and a ".zip" suffix pass. A name holding
        // '/' or ".." is rejected before any file is touched.
        if (name == null || !(name.startsWith(LogReport.BLOODBORNE_PREFIX)
                        || name.startsWith(LogReport.DS3_PREFIX))
                || !name.endsWith(".zip") || name.indexOf('/') >= 0
                || name.contains("..")) {
            return null;
        }
        try {
            // Canonical paths resolve symbolic links and "..". A link inside reports/ that points
            // elsewhere therefore ends up with a parent other than dir and is refused.
            File dir = LogReport.reportsDir(getContext()).getCanonicalFile();
            File file = new File(dir, name).getCanonicalFile();
            // isFile() refuses folders and reports that were deleted since the Uri was shared.
            return dir.equals(file.getParentFile()) && file.isFile() ? file : null;
        } catch (IOException exception) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        File file = fileOf(uri);
        // Any mode other than exactly "r" ("w", "rw", "rwt") fails the same way as an unknown
        // name.
        if (file == null || !"r".equals(mode)) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Rejected Uris get no type rather than a zip type.
        return fileOf(uri) == null ? null : "application/zip";
    }

    // Name and size are the only columns filled; any other requested column is null.
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] args, String sort) {
        File file = fileOf(uri);
        if (file == null) {
            // A rejected Uri yields no cursor at all, not an empty one.
            return null;
        }
        if (projection == null) {
            // A null projection means both openable columns, in this order.
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // The cursor always holds exactly one row.
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            row[index] = OpenableColumns.DISPLAY_NAME.equals(projection[index])
                    ? file.getName()
                    : OpenableColumns.SIZE.equals(projection[index]) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] args) {
        throw new UnsupportedOperationException();
    }
}
