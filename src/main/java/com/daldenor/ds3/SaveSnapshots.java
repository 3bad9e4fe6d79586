package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SaveSnapshots {

    private SaveSnapshots() {
    }

    private static final String TAG = "Bloodborne";

    /** The newest backups to keep, whatever their age. */
    static final int KEEP_NEWEST = 10;

    /** Plus the newest backup of each of this many days played. */
    static final int KEEP_DAYS = 7;

    /** But never more than this much of the folder, even when saves are big. */
    static final long BUDGET_BYTES = 64L * 1024 * 1024;

    /** Whatever else happens, the newest backups of the folder. */
    static final int KEEP_MIN = 3;

    /** Folder under the app root where a prepared restore waits for the next start. */
    static final String PENDING = "save_restore_pending";

    /** Where the saves replaced by a restore are moved. */
    static final String BEFORE_RESTORE = "saves_before_restore";

    /** A snapshot is not taken more often than this. */
    static final long MIN_INTERVAL_MS = 10 * 60 * 1000;

    /** The save folder has to stay unchanged this long before it is copied. */
    static final long STILL_MS = 10 * 1000;

    /** How often the folder is looked at. */
    static final long CHECK_MS = 60 * 1000;

    private static final String PREFERENCES = "save_backups";

    /** The folder chosen in the system file picker, as a persisted document Uri. */
    private static final String FOLDER = "folder";

    /** A copy of the signature the folder had when it was last backed up. */
    private static final String SIGNATURE = "signature";

    private static final String LAST_BACKUP = "last_backup_ms";

    /** Written last into a backup; marks it as complete. */
    private static final String MARKER = "DS3 backup.txt";

    private static final String PENDING_NAME = "restore.txt";

    /** The marker's text, with the file and folder times of the backup. */
    private static final String PENDING_TIMES = "times.txt";

    /** Forced per backup, so no two backups get the same name. */
    private static long lastStamp;

    /** A user folder in the save directory. */
    private static final Pattern USER = Pattern.compile("[0-9]+");

    /** A title folder, optionally with a ".memory" suffix. */
    private static final Pattern TITLE = Pattern.compile("[A-Z]{4}[0-9]{5}(\\.memory)?");

    private static final String STAMP = "yyyy-MM-dd HH-mm-ss";

    static final String PREFIX = "DS3 save ";

    private static final Pattern NAME =
            Pattern.compile("DS3 save (\\d{4}-\\d{2}-\\d{2}) \\d{2}-\\d{2}-\\d{2}");

    /**
     * Multiline anchors: the key must fill a whole line anywhere in the marker text.
     */
    private static final Pattern MARKER_FILES =
            Pattern.compile("(?m)^files=(\\d+)$");

    private static final Pattern MARKER_BYTES =
            Pattern.compile("(?m)^bytes=(\\d+)$");

    /** One line per file or folder: its time and its path. */
    private static final Pattern MARKER_TIME =
            Pattern.compile("(?m)^time=(\\d+) (.+)$");

    /** Taken to back up and to restore, so neither moves a save folder the other still reads. */
    private static final Object COPY_LOCK = new Object();

    /** The app's data root. */
    static File appRoot(Context context) {
        return new File(context.getFilesDir(), "bbport");
    }

    // THE GAME'S OWN SAVE FOLDER

    /** The save folder chosen in the settings while it is writable, else the default one. */
    static File savedata(Context context) {
        String chosen = context.getSharedPreferences("bloodborne", Context.MODE_PRIVATE)
                .getString("saves_dir", null);
        if (chosen != null && !chosen.isEmpty()) {
            File dir = new File(chosen);
            // A chosen folder that is gone or read-only falls back to the default without notice.
            if (dir.isDirectory() && dir.canWrite()) {
                return dir;
            }
        }
        return SaveBackup.saves(appRoot(context));
    }

    /** Every non-empty user/title save folder. */
    static List<File> saveFolders(File savedata) {
        List<File> folders = new ArrayList<>();
        File[] users = savedata.listFiles();
        if (users == null) {
            return folders;
        }
        // Sorted, so folders come in the same order on every call.
        Arrays.sort(users);
        for (File user : users) {
            if (!user.isDirectory() || !USER.matcher(user.getName()).matches()) {
                continue;
            }
            File[] titles = user.listFiles();
            if (titles == null) {
                continue;
            }
            Arrays.sort(titles);
            for (File title : titles) {
                // list() is null for a plain file or an unreadable folder. A title folder with
                // nothing in it is no save.
                String[] children = title.list();
                if (!title.isDirectory() || !TITLE.matcher(title.getName()).matches()
                        || children == null || children.length <= 0) {
                    continue;
                }
                folders.add(title);
            }
        }
        return folders;
    }

    /** "userId/TITLE", the same folder name app-side and inside a backup. */
    private static String pathOf(File folder) {
        return folder.getParentFile().getName() + "/" + folder.getName();
    }

    static boolean hasSave(Context context) {
        return !saveFolders(savedata(context)).isEmpty();
    }

    // CHANGE DETECTION: THE SIGNATURE OF THE FOLDER, NOT A HASH OF THE FILES

    /** Every path, size and time, so looking for a change costs no read of a megabyte. */
    static String signature(File savedata) {
        // Sorted, so listing order does not change the result. Only files make entries, so an
        // empty subfolder adds nothing. Empty when there is no save folder. An entry reads
        // "1/ABCD12345/sub/file 4096 T", with T the file's time in milliseconds.
        List<String> entries = new ArrayList<>();
        for (File folder : saveFolders(savedata)) {
            addEntries(folder, pathOf(folder), entries);
        }
        Collections.sort(entries);
        StringBuilder signature = new StringBuilder();
        for (String entry : entries) {
            signature.append(entry).append('\n');
        }
        return signature.toString();
    }

    private static void addEntries(File dir, String path, List<String> entries) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            if (child.isDirectory()) {
                addEntries(child, childPath, entries);
            } else if (child.isFile()) {
                entries.add(childPath + " " + child.length() + " " + child.lastModified());
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The folder the user picked, or null; it is not checked for still being readable. */
    static Uri folderSetting(Context context) {
        String uri = prefs(context).getString(FOLDER, null);
        return uri == null || uri.isEmpty() ? null : Uri.parse(uri);
    }

    static boolean hasAccess(Context context, Uri folder) {
        for (UriPermission permission : context.getContentResolver()
                .getPersistedUriPermissions()) {
            if (permission.getUri().equals(folder) && permission.isReadPermission()
                    && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    /** A folder only counts while the app holds the permission to read and write it. */
    static Uri folder(Context context) {
        Uri folder = folderSetting(context);
        return folder != null && hasAccess(context, folder) ? folder : null;
    }

    /** Sets or clears the backup folder and forgets the last backup. */
    static void setFolder(Context context, Uri folder) {
        ContentResolver resolver = context.getContentResolver();
        Uri previous = folderSetting(context);
        if (folder != null) {
            // The new permission is taken before the old one is released. Picking the same folder
            // again keeps its permission.
            resolver.takePersistableUriPermission(folder,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // The old folder keeps its copies; only the permission to write into it goes.
        if (previous != null && !previous.equals(folder)) {
            try {
                resolver.releasePersistableUriPermission(previous,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Granted elsewhere or gone already.
            }
        }
        // Dropping SIGNATURE and LAST_BACKUP lets the next check back up into the new folder at
        // once, without the MIN_INTERVAL_MS wait.
        // Written at once, not in the background.
        prefs(context).edit().putString(FOLDER,
                folder != null ? folder.toString() : null)
                .remove(SIGNATURE).remove(LAST_BACKUP).commit();
        Log.i(TAG, "save backups: " + (folder != null ? "folder " + folder : "off"));
    }

    // THE FOLDER THE USER SEES: NAMES, NOT DOCUMENT Ids

    /** "Internal storage/Documents/DS3 saves" instead of a "primary:Documents/..." document Id. */
    static String describe(Context context, Uri folder) {
        String documentId;
        try {
            documentId = DocumentsContract.getTreeDocumentId(folder);
        } catch (RuntimeException e) {
            documentId = null;
        }
        // External storage ids are "volume:path".
        if (documentId != null
                && DocPath.EXTERNAL_STORAGE.equals(folder.getAuthority())) {
            // Example: "primary:Documents/DS3 saves" gives "Internal storage/Documents/DS3 saves",
            // and "primary:" alone gives "Internal storage". colon > 0 needs a non-empty volume.
            int colon = documentId.indexOf(':');
            if (colon > 0) {
                String volume = documentId.substring(0, colon);
                String path = documentId.substring(colon + 1);
                String label = volume.equalsIgnoreCase("primary")
                        ? "Internal storage" : "SD card " + volume;
                return path.isEmpty() ? label : label + "/" + path;
            }
        }
        // Another provider with a readable name.
        try {
            ContentResolver resolver = context.getContentResolver();
            String name = displayName(resolver, rootDocument(folder));
            if (name != null) {
                return name;
            }
        } catch (RuntimeException ignored) {
        }
        // Last resort: the raw Uri.
        return folder.toString();
    }

    /**
     * The tree's own top document. A Uri that is not a tree makes getTreeDocumentId throw, and
     * callers catch that.
     */
    private static Uri rootDocument(Uri folder) {
        return DocumentsContract.buildDocumentUriUsingTree(folder,
                DocumentsContract.getTreeDocumentId(folder));
    }

    private static final class Entry {
        final Uri uri;
        final String name;
        final boolean folder;

        Entry(Uri uri, String name, boolean folder) {
            this.uri = uri;
            this.name = name;
            this.folder = folder;
        }
    }

    /** One round trip instead of an open per child; the provider may answer with nothing. */
    private static List<Entry> children(ContentResolver resolver, Uri folder, Uri parent)
            throws IOException {
        List<Entry> children = new ArrayList<>();
        Uri uri;
        try {
            uri = DocumentsContract.buildChildDocumentsUriUsingTree(folder,
                    DocumentsContract.getDocumentId(parent));
        } catch (RuntimeException e) {
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
        try (Cursor cursor = resolver.query(uri,
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor == null) {
                throw new IOException("the folder could not be read");
            }
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                String name = cursor.getString(1);
                // Rows without an id or a name can be neither addressed nor matched, so they are
                // left out.
                if (documentId == null || name == null) {
                    continue;
                }
                // A child counts as a folder only by the directory MIME type.
                children.add(new Entry(
                        DocumentsContract.buildDocumentUriUsingTree(folder, documentId),
                        name,
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))));
            }
        } catch (RuntimeException e) {
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
        return children;
    }

    private static String displayName(ContentResolver resolver, Uri document) {
        try (Cursor cursor = resolver.query(document,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static Uri create(ContentResolver resolver, Uri folder, String mime, String name)
            throws IOException {
        Uri created;
        try {
            created = DocumentsContract.createDocument(resolver, folder, mime, name);
        } catch (Exception e) {
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
        if (created == null) {
            throw new IOException("could not create " + name);
        }
        return created;
    }

    /** Best effort: failures are logged, never thrown. */
    private static void delete(ContentResolver resolver, Uri folder, Uri document) {
        try {
            // A provider may return false or throw for a non-empty folder. Then the children go
            // first, depth first.
            if (DocumentsContract.deleteDocument(resolver, document)) {
                return;
            }
        } catch (Exception ignored) {
            // Falls back to deleting the children first.
        }
        try {
            for (Entry child : children(resolver, folder, document)) {
                delete(resolver, folder, child.uri);
            }
            DocumentsContract.deleteDocument(resolver, document);
        } catch (Exception e) {
            Log.w(TAG, "save backups: could not delete " + document + ": " + e);
        }
    }

    private static SimpleDateFormat stampFormat() {
        // A new instance per call, since SimpleDateFormat is not thread-safe and the worker and
        // page threads both use it. Locale.US keeps the digits ASCII, so names match NAME on any
        // device.
        return new SimpleDateFormat(STAMP, Locale.US);
    }

    // BACKING UP: FILES GO IN CHUNKS, NEVER A SAVE IN RAM

    /** Thrown when a signature check sees the game saving during the copy. */
    static final class SaveChanged extends IOException {
        SaveChanged() {
            super("the game saved during the copy");
        }
    }

    /**
     * Copies every save into a new backup folder, then writes the marker file. Returns the
     * backup's name, or null when there is no save.
     */
    static String backUp(Context context) throws IOException {
        // Held for the whole copy and the pruning. prepareRestore, cancelPendingRestore and
        // applyPendingRestore wait for it.
        synchronized (COPY_LOCK) {
            Uri folder = folder(context);
            if (folder == null) {
                throw new IOException("No backup folder is set.");
            }
            File savedata = savedata(context);
            // Taken before anything is copied. A save the game writes during the copy makes the
            // later comparison fail, and on success this earlier value is the one stored, so
            // nothing written meanwhile counts as backed up.
            String signature = signature(savedata);
            List<File> folders = saveFolders(savedata);
            // No save: nothing is created in the backup folder and the stored signature stays.
            if (folders.isEmpty()) {
                return null;
            }
            ContentResolver resolver = context.getContentResolver();
            // Names have one-second resolution, so each stamp is forced at least a second past the
            // last one made by this process. Backups at 12:00:00.400 and 12:00:00.900 get the
            // names 12:00:00 and 12:00:01. lastStamp lives only in memory, so this holds within
            // one process.
            long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1000);
            lastStamp = stamp;
            String name = PREFIX + stampFormat().format(new Date(stamp));
            Uri snapshot = create(resolver, rootDocument(folder),
                    DocumentsContract.Document.MIME_TYPE_DIR, name);
            long[] totals = new long[2];
            // Time and path of every file and folder, for the marker.
            StringBuilder times = new StringBuilder();
            try {
                // Point at our own folder by its name, not at whatever ended up at it.
                String actual = displayName(resolver, snapshot);
                // A different name means a folder with this name was already there and the
                // provider named the new one otherwise. The catch below then removes only the new
                // folder. A provider that gives no name (null) is trusted.
                if (actual != null && !actual.equals(name)) {
                    throw new IOException(name + " already exists");
                }
                byte[] bytes = new byte[65536];
                Map<String, Uri> userDirs = new HashMap<>();
                for (File save : folders) {
                    String userId = save.getParentFile().getName();
                    Uri userDir = userDirs.get(userId);
                    if (userDir == null) {
                        userDir = create(resolver, snapshot,
                                DocumentsContract.Document.MIME_TYPE_DIR, userId);
                        userDirs.put(userId, userDir);
                        addTime(times, save.getParentFile(), userId);
                    }
                    String saveName = pathOf(save);
                    addTime(times, save, saveName);
                    copyToTree(resolver,
                            save, create(resolver, userDir,
                                    DocumentsContract.Document.MIME_TYPE_DIR,
                                    save.getName()),
                            bytes, totals, saveName, times);
                }
                // THE GAME MAY HAVE SAVED WHILE THE BYTES WERE COPIED.
                if (!signature.equals(signature(savedata))) {
                    throw new SaveChanged();
                }
                // Written only after the signature check passes, so a folder holding the marker
                // was copied from a save that did not change meanwhile. list() counts a backup as
                // complete only by this file.
                writeMarker(resolver, snapshot, stamp, totals, times);
            } catch (IOException | RuntimeException e) {
                // A half-written folder is no backup: it must not take a signature or a rotation slot.
                delete(resolver, folder, snapshot);
                throw e;
            }
            // Stored only after the marker exists. A failed or dropped backup leaves the old
            // signature and time, so the next check tries again. apply() writes in the background,
            // unlike the commit in setFolder.
            prefs(context).edit().putString(SIGNATURE, signature)
                    .putLong(LAST_BACKUP, stamp).apply();
            Log.i(TAG, "save backups: " + name + " (" + totals[0] + " files, "
                    + totals[1] + " bytes)");
            // Runs after the new backup is recorded. Its failures are only logged, so they never
            // undo the backup.
            prune(context, resolver, folder);
            return name;
        }
    }

    /** Copies a folder into the tree, counting files and bytes. */
    private static void copyToTree(ContentResolver resolver, File source, Uri target,
                                   byte[] bytes, long[] totals, String path, StringBuilder times)
            throws IOException {
        File[] children = source.listFiles();
        if (children == null) {
            throw new IOException("cannot read " + source);
        }
        // Sorted, so the marker lists entries in a stable order.
        Arrays.sort(children);
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            // The source's time is recorded before copying, for applyTimes to set on restore.
            addTime(times, child, childPath);
            if (child.isDirectory()) {
                Uri folder = create(resolver, target,
                        DocumentsContract.Document.MIME_TYPE_DIR, child.getName());
                copyToTree(resolver, child, folder, bytes, totals, childPath, times);
            } else if (child.isFile()) {
                Uri file = create(resolver, target, "application/octet-stream", child.getName());
                try (InputStream in = new java.io.FileInputStream(child);
                     OutputStream out = resolver.openOutputStream(file, "w")) {
                    if (out == null) {
                        throw new IOException("cannot write " + child.getName());
                    }
                    int read;
                    while ((read = in.read(bytes)) > 0) {
                        out.write(bytes, 0, read);
                        totals[1] += read;
                    }
                }
                totals[0]++;
            }
        }
    }

    private static void addTime(StringBuilder times, File file, String path) {
        long modified = file.lastModified();
        // lastModified is 0 for a missing file or an unknown time. Such entries are left out
        // rather than restored as 0.
        if (modified > 0) {
            times.append("time=").append(modified).append(' ').append(path).append('\n');
        }
    }

    /**
     * Sets the copied times onto the restored slot. Returns how many entries were set.
     */
    static int applyTimes(File savedata, String marker, String slotPath) {
        if (marker == null) {
            return 0;
        }
        Matcher matcher = MARKER_TIME.matcher(marker);
        int applied = 0;
        while (matcher.find()) {
            // Only paths inside this slot.
            String path = matcher.group(2);
            // The "/" keeps slot "1/ABCD12345" from also taking lines of "1/ABCD12345.memory". The
            // user folder's own line, just "1", matches no slot and is never applied.
            if (!path.equals(slotPath) && !path.startsWith(slotPath + "/")) {
                continue;
            }
            // No path may leave savedata.
            String[] parts = path.split("/", -1);
            boolean inside = true;
            for (String part : parts) {
                inside &= validName(part);
            }
            if (!inside) {
                continue;
            }
            // Applied after the files are in place. setLastModified returns false for a missing
            // path or a refused change, and such entries are not counted.
            File target = new File(savedata, path);
            try {
                if (target.exists() && target.setLastModified(
                        Long.parseLong(matcher.group(1)))) {
                    applied++;
                }
            } catch (RuntimeException ignored) {
                // The next entry decides itself.
            }
        }
        return applied;
    }

    /** Writes the marker file that marks a backup as complete. */
    private static void writeMarker(ContentResolver resolver, Uri folder, long stamp,
                                    long[] totals, CharSequence times) throws IOException {
        Uri file = create(resolver,
                folder, "text/plain", MARKER);
        String text = "Dark Souls III (Android port): save backup of "
                + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
                        .format(new Date(stamp)) + ".\n"
                + "Restore it in the game: Menu, Game, Save backups."
                + " This file marks the backup as complete.\n"
                + "files=" + totals[0] + "\n"
                + "bytes=" + totals[1] + "\n"
                + times;
        try (OutputStream out = resolver.openOutputStream(file, "w")) {
            if (out == null) {
                throw new IOException("cannot write " + MARKER);
            }
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String label(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(time));
    }

    // LISTING AND MAINTENANCE: A BACKUP IS COMPLETE ONLY WHEN IT HOLDS THE MARKER FILE

    static final class Backup {
        final Uri tree;
        final Uri uri;
        final String name;
        final long time;
        final boolean complete;
        /** null for backups without a marker. */
        final Uri marker;

        Backup(Uri tree, Uri uri, String name, long time, Uri marker) {
            this.tree = tree;
            this.uri = uri;
            this.name = name;
            this.time = time;
            this.complete = marker != null;
            this.marker = marker;
        }

        String label() {
            return SaveSnapshots.label(time);
        }
    }

    /** Newest first; incomplete backups only when asked for. */
    static List<Backup> list(Context context, Uri folder, boolean withIncomplete)
            throws IOException {
        ContentResolver resolver = context.getContentResolver();
        List<Backup> backups = new ArrayList<>();
        Uri root;
        try {
            root = rootDocument(folder);
        } catch (RuntimeException e) {
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
        for (Entry child : children(resolver, folder, root)) {
            if (!child.folder) {
                continue;
            }
            // Only folders named PREFIX plus a stamp are backups. Anything else in the folder is
            // left alone, pruning included.
            if (!NAME.matcher(child.name).matches()) {
                continue;
            }
            long time;
            try {
                // The name holds whole seconds, so time has no milliseconds. Parsing uses the
                // device's current time zone.
                Date date = stampFormat().parse(child.name.substring(PREFIX.length()));
                if (date == null) {
                    continue;
                }
                time = date.getTime();
            } catch (ParseException e) {
                continue;
            }
            Uri marker = null;
            try {
                // A backup whose contents cannot be listed is treated as incomplete.
                for (Entry entry : children(resolver, folder, child.uri)) {
                    if (!entry.folder && MARKER.equals(entry.name)) {
                        marker = entry.uri;
                        break;
                    }
                }
            } catch (IOException ignored) {
                marker = null;
            }
            if (marker == null && !withIncomplete) {
                continue;
            }
            backups.add(new Backup(folder, child.uri, child.name, time, marker));
        }
        // The stamp is fixed-width and zero-padded, so reverse name order is newest first.
        Collections.sort(backups, (a, b) -> b.name.compareTo(a.name));
        return backups;
    }

    /**
     * The newest backups, then the newest of each recent day played, then the next newest,
     * inside the size cap but always the newest few. Names come newest first.
     */
    static Set<String> retained(List<String> backups, List<Long> sizes) {
        // Example, newest first, days D, D, D, D, D-1: kept becomes 0, 1, 2 (newest three), then 4
        // (newest of D-1), then 3 (topping up to ten).
        int count = backups.size();
        List<Integer> kept = new ArrayList<>();
        // The newest KEEP_MIN go first, so the budget check below never drops them.
        for (int i = 0; i < Math.min(KEEP_MIN, count); i++) {
            kept.add(i);
        }
        Set<String> days = new HashSet<>();
        for (int i = 0; i < count; i++) {
            // Characters 9 to 18 of the name, the yyyy-MM-dd part. Every name must start with
            // PREFIX and a stamp, as list() ensures.
            String day = backups.get(i).substring(PREFIX.length(),
                    PREFIX.length() + "yyyy-MM-dd".length());
            // days.add runs only while fewer than KEEP_DAYS days are known. The list is newest
            // first, so a day's first hit is its newest backup. A day whose newest backup is
            // already among the first KEEP_MIN still uses up one of the seven days.
            if (days.size() < KEEP_DAYS && days.add(day) && !kept.contains(i)) {
                kept.add(i);
            }
        }
        // Topped up to KEEP_NEWEST only after the day picks, so under a tight budget the day picks
        // win over the 4th to 10th newest.
        for (int i = 0; i < Math.min(KEEP_NEWEST, count); i++) {
            if (!kept.contains(i)) {
                kept.add(i);
            }
        }
        // UNMEASURED SIZES COUNT AS THE LARGEST MEASURED ONE.
        long assumed = 0;
        // With no measured size at all, assumed stays 0, and unmeasured backups cost nothing
        // against the budget.
        for (long size : sizes) {
            assumed = Math.max(assumed, size);
        }
        Set<String> retained = new HashSet<>();
        long used = 0;
        for (int index : kept) {
            long size = sizes.get(index) >= 0 ? sizes.get(index) : assumed;
            // Walks the kept indices in priority order and stops at the first that would pass the
            // budget once KEEP_MIN are in. Later, smaller backups are not tried. With 20 MB each,
            // the three newest use 60 MB and a fourth would reach 80 MB, so three stay.
            if (retained.size() >= KEEP_MIN && used + size > BUDGET_BYTES) {
                break;
            }
            retained.add(backups.get(index));
            used += size;
        }
        return retained;
    }

    /** -1 when the marker does not state the size. */
    static long markerBytes(String marker) {
        return markerNumber(MARKER_BYTES, marker);
    }

    /** -1 when the marker does not state the file count. */
    static long markerFiles(String marker) {
        return markerNumber(MARKER_FILES, marker);
    }

    private static long markerNumber(Pattern key, String marker) {
        if (marker == null) {
            return -1;
        }
        Matcher matcher = key.matcher(marker);
        try {
            // A number too long for a long throws NumberFormatException and counts as not stated.
            return matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Failures are logged and then forgotten: they must never decide whether a backup counts. */
    private static void prune(Context context, ContentResolver resolver, Uri folder) {
        try {
            // Incomplete backups are listed too, so abandoned ones can be removed.
            List<Backup> backups = list(context, folder, true);
            List<String> names = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            for (Backup backup : backups) {
                // Only complete backups take rotation slots. Incomplete ones are judged by age
                // below.
                if (!backup.complete) {
                    continue;
                }
                names.add(backup.name);
                // An unreadable marker or one without bytes= gives -1, which retained() counts at
                // the largest measured size.
                sizes.add(markerBytes(readMarker(resolver, backup.marker)));
            }
            Set<String> keep = retained(names, sizes);
            // Incomplete backups go once they are an hour old.
            long now = System.currentTimeMillis();
            for (Backup backup : backups) {
                // Age comes from the stamp in the name. A backup still being written, named less
                // than an hour ago, is left alone. With the clock set back, the age is negative
                // and nothing incomplete is removed.
                if (backup.complete ? !keep.contains(backup.name)
                        : now - backup.time > 60 * 60 * 1000) {
                    delete(resolver, folder, backup.uri);
                    Log.i(TAG, "save backups: removed " + backup.name
                            + (backup.complete ? "" : " (incomplete)"));
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "save backups: clean-up failed: " + e);
        }
    }

    // RESTORING

    /** True while a prepared restore waits for the next start. */
    static boolean hasPendingRestore(Context context) {
        // Only the final name counts. The staging folder PENDING.tmp never does.
        return new File(appRoot(context), PENDING).isDirectory();
    }

    /** Drops a prepared restore and its staging folder. */
    static void cancelPendingRestore(Context context) {
        synchronized (COPY_LOCK) {
            SaveBackup.deleteTree(new File(appRoot(context), PENDING + ".tmp"));
            SaveBackup.deleteTree(new File(appRoot(context), PENDING));
        }
        Log.i(TAG, "save backups: restore cancelled");
    }

    /**
     * Copies a backup into `root/PENDING`, where the next game start picks it up. The current
     * save is not touched, the game may keep running meanwhile.
     */
    static void prepareRestore(Context context, Backup backup) throws IOException {
        // While held, no backup runs. cancelPendingRestore waits for this call to end and then
        // deletes its result.
        synchronized (COPY_LOCK) {
            ContentResolver resolver = context.getContentResolver();
            File root = appRoot(context);
            File staging = new File(root, PENDING + ".tmp");
            // Leftovers of an earlier attempt that did not finish.
            SaveBackup.deleteTree(staging);
            try {
                if (!staging.mkdirs()) {
                    throw new IOException("cannot create " + staging);
                }
                long[] totals = new long[2];
                byte[] bytes = new byte[65536];
                String marker = null;
                for (Entry child : children(resolver, backup.tree, backup.uri)) {
                    // Only numeric user folders are copied. The marker at the backup's top level
                    // is read, not copied.
                    if (child.folder && USER.matcher(child.name).matches()) {
                        copyFromTree(resolver, backup.tree, child.uri,
                                new File(staging, child.name), bytes, totals);
                    } else if (!child.folder && MARKER.equals(child.name)) {
                        marker = readMarker(resolver, child.uri);
                    }
                }
                if (saveFolders(staging).isEmpty()) {
                    throw new IOException("This backup holds no save.");
                }
                // A file count other than the marker's means the copy is incomplete.
                long expected = markerFiles(marker);
                // expected is -1 when there is no marker or no files= line, and then the check is
                // skipped. Files that copyFromTree skips for their names are not counted either,
                // so they fail this check. Example: files=12 with 11 copied gives "incomplete (11
                // of 12 files)".
                if (expected >= 0 && expected != totals[0]) {
                    throw new IOException("incomplete ("
                            + totals[0] + " of " + expected + " files)");
                }
                // These two files sit beside the user folders. saveFolders only takes numeric
                // folders, so it passes them over.
                writeText(new File(staging, PENDING_NAME), backup.name);
                if (marker != null) {
                    writeText(new File(staging, PENDING_TIMES), marker);
                }
                File pending = new File(root, PENDING);
                SaveBackup.deleteTree(pending);
                // A single rename makes PENDING appear whole, so hasPendingRestore never sees a
                // half-filled one. The old PENDING is removed just before, so no folder is in the
                // rename's way.
                if (!staging.renameTo(pending)) {
                    throw new IOException("cannot move " + staging);
                }
                Log.i(TAG, "save backups: " + backup.name + " (" + totals[0]
                        + " files) waits for the next start");
            } catch (IOException | RuntimeException e) {
                // A half-copied restore tree never reaches the game's user folder.
                SaveBackup.deleteTree(staging);
                throw e;
            }
        }
    }

    /** Names from the provider must not leave their folder. */
    private static boolean validName(String name) {
        // Each path segment must be a plain name. "..", "." and the empty segment of "1//x" are
        // refused.
        return !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0;
    }

    private static void copyFromTree(ContentResolver resolver, Uri tree, Uri folder, File target,
                                     byte[] bytes, long[] totals) throws IOException {
        // An existing folder is reused. A file at that path makes mkdirs fail.
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        for (Entry child : children(resolver, tree, folder)) {
            if (!validName(child.name)) {
                continue;
            }
            File file = new File(target, child.name);
            if (child.folder) {
                copyFromTree(resolver, tree, child.uri, file, bytes, totals);
            } else {
                try (InputStream in = resolver.openInputStream(child.uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) {
                        throw new IOException("cannot read " + child.name);
                    }
                    int read;
                    while ((read = in.read(bytes)) > 0) {
                        out.write(bytes, 0, read);
                        totals[1] += read;
                    }
                }
                totals[0]++;
            }
        }
    }

    /** The marker's text, read up to about 1 MB; null when it cannot be read. */
    private static String readMarker(ContentResolver resolver, Uri marker) {
        try (InputStream in = resolver.openInputStream(marker)) {
            if (in == null) {
                return null;
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            // Stops once 1 MiB (1,048,576 bytes) is gathered, so at most one 4 KB read more is
            // kept. A longer marker loses its last time lines, while files= and bytes= near the
            // top remain.
            while ((read = in.read(bytes)) > 0 && out.size() < 1 << 20) {
                out.write(bytes, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Renames, or else copies and deletes the source. */
    private static boolean move(File source, File target) {
        // renameTo fails across filesystems, as when savedata is a folder chosen in the settings.
        // The copy and delete cover that case. A failed copy logs and returns false.
        if (source.renameTo(target)) {
            return true;
        }
        try {
            SaveBackup.copyInto(source, target);
            SaveBackup.deleteTree(source);
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "save restore: could not move " + source + " to " + target + ": " + e);
            return false;
        }
    }

    /**
     * Moves a prepared restore into the save folder; the replaced saves go to BEFORE_RESTORE.
     * Returns a message for the user, or null when no restore waits.
     */
    static String applyPendingRestore(Context context) {
        synchronized (COPY_LOCK) {
            File root = appRoot(context);
            // An unfinished staging folder is never restored.
            SaveBackup.deleteTree(new File(root, PENDING + ".tmp"));
            File pending = new File(root, PENDING);
            if (!pending.isDirectory()) {
                return null;
            }
            String name = readText(new File(pending, PENDING_NAME));
            String times = readText(new File(pending, PENDING_TIMES));
            // Named by the restore's own time as yyyyMMdd-HHmmss, fixed width, so keepNewest's
            // reverse name order is newest first.
            File previous = new File(new File(root, BEFORE_RESTORE),
                    new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()));
            File savedata = savedata(context);
            int restored = 0;
            int failed = 0;
            for (File staged : saveFolders(pending)) {
                String slotPath = pathOf(staged);
                File live = new File(savedata, slotPath);
                File aside = new File(previous, slotPath);
                boolean slotDone = true;
                if (live.exists()) {
                    // A failed mkdirs shows up as a failed move.
                    aside.getParentFile().mkdirs();
                    // The live slot is moved aside before the staged one goes in. If that fails,
                    // the slot stays as it was and counts as failed.
                    if (!move(live, aside)) {
                        slotDone = false;
                        Log.e(TAG, "save restore: could not move " + live
                                + " aside; " + slotPath + " unchanged");
                    }
                }
                if (slotDone) {
                    // The user folder may not exist yet.
                    live.getParentFile().mkdirs();
                    // If the staged slot cannot be moved in, the previous save goes back to live.
                    if (!move(staged, live)) {
                        slotDone = false;
                        // Put the previous save back rather than leaving the slot empty.
                        if (aside.exists() && !move(aside, live)) {
                            Log.e(TAG, "save restore: the previous save stays in " + aside);
                        }
                    }
                }
                if (slotDone) {
                    restored++;
                    int restoredTimes = applyTimes(savedata, times, slotPath);
                    Log.i(TAG, "save restore: " + slotPath + " from "
                            + name + " (" + restoredTimes + " file and folder times)"
                            + (aside.exists() ? "; the previous save is in " + aside : ""));
                } else {
                    failed++;
                }
            }
            // Removed even when slots failed, so hasPendingRestore turns false and the restore is
            // not tried again at the next start. The backup itself stays in the backup folder.
            SaveBackup.deleteTree(pending);
            keepNewest(new File(root, BEFORE_RESTORE), KEEP_BEFORE_RESTORE);
            // restored == 0 also covers a pending folder that held no save folder. The signature
            // is then not retaken.
            if (restored == 0 || failed > 0) {
                // The log names the failed slots.
                Log.e(TAG, "save restore of " + name + ": "
                        + restored + " restored, " + failed + " failed");
                return "The save backup could not be restored (details in the log).";
            }
            // Moving the saves back does not mark them written: take the baseline now.
            prefs(context).edit().putString(SIGNATURE, signature(savedata)).apply();
            // Name the backup by when it was taken, like the list does.
            String label = name;
            try {
                Date stamp = name != null && name.startsWith(PREFIX)
                        ? stampFormat().parse(name.substring(PREFIX.length())) : null;
                if (stamp != null) {
                    label = label(stamp.getTime());
                }
            } catch (ParseException ignored) {
                // The raw name is still a readable label.
            }
            return "Save restored from the backup of " + label + ".";
        }
    }

    static final int KEEP_BEFORE_RESTORE = 3;

    private static void keepNewest(File backups, int count) {
        File[] folders = backups.listFiles(File::isDirectory);
        // Nothing goes while there are at most count folders. A missing folder gives null.
        if (folders == null || folders.length <= count) {
            return;
        }
        Arrays.sort(folders, (a, b) -> b.getName().compareTo(a.getName()));
        for (int i = count; i < folders.length; i++) {
            SaveBackup.deleteTree(folders[i]);
            Log.i(TAG, "save restore: removed " + folders[i]);
        }
    }

    private static void writeText(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readText(File file) {
        try (InputStream in = new java.io.FileInputStream(file)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            int read;
            while ((read = in.read(bytes)) > 0) {
                out.write(bytes, 0, read);
            }
            // Trimmed, so a trailing newline does not reach the name. null when the file is
            // missing or unreadable.
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    // THE SCHEDULE

    /** Checks the save folder every CHECK_MS and backs it up after a change. */
    static final class Worker {
        private final Thread thread;
        private final Object signal = new Object();
        private boolean stopped;
        /** A check was asked for; set and read under the monitor. */
        private boolean poked;
        private final Context context;

        Worker(Context context) {
            // The application context, so the thread holds no activity.
            this.context = context.getApplicationContext();
            thread = new Thread(this::run, "DS3 save backups");
            thread.setDaemon(true);
            thread.start();
        }

        void checkSoon() {
            synchronized (signal) {
                poked = true;
                signal.notifyAll();
            }
        }

        void shutdown() {
            synchronized (signal) {
                stopped = true;
                signal.notifyAll();
            }
        }

        void awaitStop(long millis) {
            try {
                thread.join(millis);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }

        /** False once stopped or interrupted. */
        private boolean pause(long millis, boolean wakeForPoke) {
            // On the elapsed clock: a quiet period must end on a long power save too.
            long deadline = SystemClock.elapsedRealtime() + millis;
            synchronized (signal) {
                while (!stopped && !(wakeForPoke && poked)) {
                    // wait may return early or spuriously. The rest is recomputed from the fixed
                    // deadline each time.
                    long rest = deadline - SystemClock.elapsedRealtime();
                    if (rest <= 0) {
                        break;
                    }
                    try {
                        signal.wait(rest);
                    } catch (InterruptedException e) {
                        // An interrupt ends the worker: run() leaves its loop.
                        return false;
                    }
                }
                // A poke is cleared only by a pause that may wake for it. During the STILL_MS wait
                // it stays set, so the next CHECK_MS pause returns at once and checks again.
                if (wakeForPoke) {
                    poked = false;
                }
                // Even a wait that ran its full time returns false once shutdown() was called.
                return !stopped;
            }
        }

        private void run() {
            // Background priority, below the game.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            // The first check waits for CHECK_MS or a checkSoon(). pause returns false on shutdown
            // or interrupt, which ends the loop.
            while (pause(CHECK_MS, true)) {
                try {
                    check();
                } catch (RuntimeException e) {
                    // One failed check must not end all future ones.
                    Log.w(TAG, "save backups: check failed: " + e);
                }
            }
        }

        private void check() {
            if (folder(context) == null) {
                return;
            }
            File savedata = savedata(context);
            String current = signature(savedata);
            SharedPreferences preferences = prefs(context);
            // An empty signature means no save at all. The stored default is "" too, so after
            // setFolder the first save found differs from it and is backed up.
            if (current.isEmpty() || current.equals(preferences.getString(SIGNATURE, ""))) {
                return;
            }
            // At most one backup per MIN_INTERVAL_MS; a clock set back does not block it.
            long lastBackup = preferences.getLong(LAST_BACKUP, 0);
            long now = System.currentTimeMillis();
            // Example: last backup at 10:00 and now 10:05, so it waits until 10:10. If the clock
            // now reads 09:50, now < lastBackup and the check goes on.
            if (now >= lastBackup && now - lastBackup < MIN_INTERVAL_MS) {
                return;
            }
            // Only a folder that stayed unchanged for STILL_MS is copied.
            if (!pause(STILL_MS, false)
                    || !current.equals(signature(savedata))) {
                // Also reached when the worker stops during the quiet period. The stored signature
                // is untouched, so a changed folder is looked at again.
                return;
            }
            try {
                // SaveChanged extends IOException and is caught first. Both leave the stored
                // signature, so the next check, CHECK_MS later, tries again.
                backUp(context);
            } catch (SaveChanged e) {
                Log.i(TAG, "save backups: the game saved during the copy; again at the next check");
            } catch (IOException e) {
                Log.w(TAG, "save backups: backup failed: " + e);
            }
        }
    }

    // THE BACKUP PAGE

    /** What the page needs from the activity. */
    interface Host {
        void restartGame();

        void chooseFolder();

        /** Called when the page is dismissed. */
        void closed();
    }

    /**
     * The backup page. Runs on the UI thread; the folder is read and copied on worker
     * threads.
     */
    static final class Page {
        private final Activity activity;
        private final Host host;
        private final boolean offerNewest;

        /** When this page appeared: a backup from after it is one from our own folder pick. */
        private final long pickedAt = System.currentTimeMillis();

        /** The newest backup is offered once per page. */
        private boolean offered;

        private final LinearLayout content;
        private final AlertDialog dialog;

        /** Only the newest render may fill the list. */
        private int generation;

        Page(Activity activity, Host host, boolean offerNewest) {
            this.activity = activity;
            this.host = host;
            this.offerNewest = offerNewest;

            content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            int side = dp(20f);
            content.setPadding(side, dp(8f), side, dp(8f));

            // The list grows with the folder; without scrolling a phone loses the buttons.
            ScrollView scroll = new ScrollView(activity);
            scroll.addView(content);

            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Save backups")
                    .setView(scroll)
                    .setNegativeButton("Close", null)
                    .create();
            dialog.setOnDismissListener(d -> host.closed());
        }

        void show() {
            dialog.show();
            render();
        }

        private int dp(float value) {
            // Example: 20 dp at density 2.75 is 55 px.
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        private TextView text(LinearLayout parent, String value, boolean strong) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, strong ? 16 : 14);
            if (strong) {
                view.setTypeface(Typeface.DEFAULT_BOLD);
            }
            view.setPadding(0, dp(8f), 0, dp(2f));
            parent.addView(view);
            return view;
        }

        private TextView hint(LinearLayout parent, String value) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            view.setAlpha(0.7f);
            view.setPadding(0, dp(2f), 0, dp(4f));
            parent.addView(view);
            return view;
        }

        private Button button(LinearLayout parent, String label, View.OnClickListener action) {
            Button button = new Button(activity);
            button.setText(label);
            button.setAllCaps(false);
            button.setOnClickListener(action);
            parent.addView(button);
            return button;
        }

        private LinearLayout row() {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            content.addView(row);
            return row;
        }

        private void toast(String value) {
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
        }

        /** The folder line and its button stay while the list is read off the folder. */
        private void render() {
            // Each render takes a new number. A worker whose number is no longer current drops its
            // result.
            int generation = ++this.generation;
            content.removeAllViews();
            // Filled later with the no-save notice.
            LinearLayout section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            content.addView(section);
            hint(content, "Copies of your save in a folder you choose, outside the app,"
                    + " so uninstalling the game does not delete them. A copy is made when the"
                    + " game has saved, at most every 10 minutes. The latest 10 and one for each"
                    + " of the last 7 days played are kept, up to 64 MB in all (the latest 3"
                    + " always).");
            if (SaveSnapshots.hasPendingRestore(activity)) {
                text(content, "A backup replaces your save the next time the game starts.",
                        true).setTextColor(Color.rgb(0xff, 0xc4, 0x50));
                LinearLayout pending = row();
                button(pending, "Restart now", v -> {
                    dialog.dismiss();
                    host.restartGame();
                });
                button(pending, "Cancel restore", v -> {
                    SaveSnapshots.cancelPendingRestore(activity);
                    render();
                });
            }
            Uri folder = SaveSnapshots.folderSetting(activity);
            if (folder == null) {
                text(content, "Folder: Off", true);
                hint(content, "Choose or create a folder, for example Documents/DS3 saves.");
                button(row(), "Choose folder …", v -> choose());
                return;
            }
            // Named once the folder has been described.
            TextView location = text(content, "Folder: …", true);
            TextView lost = hint(content,
                    "The app can no longer open this folder. Choose it again.");
            lost.setVisibility(View.GONE);
            lost.setTextColor(Color.rgb(0xff, 0xc4, 0x50));
            lost.setAlpha(1f);
            LinearLayout folderRow = row();
            button(folderRow, "Choose folder …", v -> choose());
            button(folderRow, "Turn off", v -> {
                SaveSnapshots.setFolder(activity, null);
                toast("Save backups are off. The backups stay in the folder.");
                render();
            });
            Button now = button(folderRow, "Back up now", null);
            now.setEnabled(false);
            text(content, "Backups", true);
            // The list gets its own layout so its rows stay together.
            LinearLayout backups = new LinearLayout(activity);
            backups.setOrientation(LinearLayout.VERTICAL);
            content.addView(backups);
            TextView status = hint(backups, "Reading the folder …");
            // Enabled once the folder has been read.
            now.setOnClickListener(v -> backUpNow(now));
            new Thread(() -> {
                // The slow reads run off the UI thread.
                String name = SaveSnapshots.describe(activity, folder);
                boolean writable = SaveSnapshots.hasAccess(activity, folder);
                List<Backup> listed = null;
                String error = null;
                if (writable) {
                    try {
                        listed = SaveSnapshots.list(activity, folder, false);
                    } catch (IOException | RuntimeException e) {
                        error = String.valueOf(e.getMessage());
                    }
                }
                boolean anySave = SaveSnapshots.hasSave(activity);
                List<Backup> found = listed;
                String failure = error;
                activity.runOnUiThread(() -> {
                    // Also dropped when the page closed during the read.
                    if (generation != this.generation || !dialog.isShowing()) {
                        return;
                    }
                    location.setText("Folder: " + name);
                    lost.setVisibility(writable ? View.GONE : View.VISIBLE);
                    // Needs a writable folder and a save. Otherwise backUp would throw or return
                    // null.
                    now.setEnabled(writable && anySave);
                    fill(section, backups, status, found, failure, anySave);
                });
            }, "DS3 save backups page").start();
        }

        /**
         * Fills the list, and once per page offers the newest backup from before the page
         * appeared.
         */
        private void fill(LinearLayout section, LinearLayout backups, TextView status,
                          List<Backup> found, String error, boolean anySave) {
            if (found == null) {
                // Without access, error stays null and the status goes blank. The lost hint
                // explains instead.
                status.setText(error != null
                        ? "Could not read the folder: " + error : "");
                return;
            }
            Backup proposed = null;
            // Set on the first list read even when nothing qualifies. A failed read returns
            // earlier and does not use it up.
            if (offerNewest && !offered) {
                offered = true;
                for (Backup backup : found) {
                    // Names hold whole seconds, and the margin covers that and a little more. With
                    // the page at 12:00:05.300, a backup named 12:00:04 counts as made after it
                    // and is passed over, while one named 12:00:03 is offered. The list is newest
                    // first, so the first match is the newest older backup.
                    if (backup.time + 2000 < pickedAt) {
                        proposed = backup;
                        break;
                    }
                }
            }
            if (found.isEmpty()) {
                status.setText("No backups in this folder yet.");
                return;
            }
            // The rows replace the status line.
            backups.removeView(status);
            Backup newest = found.get(0);
            if (!anySave) {
                // Without a save, the latest backup is offered first.
                text(section, "The game has no save yet.", true)
                        .setTextColor(Color.rgb(0xff, 0xc4, 0x50));
                Button restore = new Button(activity);
                restore.setText("Restore your latest backup (" + newest.label() + ")");
                restore.setAllCaps(false);
                restore.setTypeface(Typeface.DEFAULT_BOLD);
                restore.setOnClickListener(v -> restore(newest));
                section.addView(restore);
            }
            for (Backup backup : found) {
                LinearLayout line = new LinearLayout(activity);
                line.setOrientation(LinearLayout.HORIZONTAL);
                line.setGravity(Gravity.CENTER_VERTICAL);
                TextView when = new TextView(activity);
                when.setText(backup.label());
                when.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                line.addView(when, new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                button(line, "Restore", v -> restore(backup));
                backups.addView(line);
            }
            // With a save, the proposal says that it stays and is backed up too.
            if (proposed != null) {
                Backup offer = proposed;
                new AlertDialog.Builder(activity)
                        .setTitle("This folder has backups")
                        .setMessage("The newest is from " + offer.label() + ". Restore it?"
                                + (anySave
                                ? " If not, your current save stays as it is and is backed up here too."
                                : ""))
                        .setPositiveButton("Restore", (d, which) -> restore(offer))
                        .setNegativeButton("Not now", null)
                        .show();
            }
        }

        private void choose() {
            dialog.dismiss();
            host.chooseFolder();
        }

        private void backUpNow(Button button) {
            button.setEnabled(false);
            button.setText("Backing up …");
            new Thread(() -> {
                String message;
                try {
                    // null only when there is no save folder.
                    message = SaveSnapshots.backUp(activity) != null
                            ? "Save backed up." : "Nothing to back up: the game has no save yet.";
                } catch (SaveChanged e) {
                    message = "The game was saving. Try again in a moment.";
                } catch (IOException | RuntimeException e) {
                    message = "Backup failed: " + e.getMessage();
                }
                String result = message;
                activity.runOnUiThread(() -> {
                    toast(result);
                    if (dialog.isShowing()) {
                        render();
                    }
                });
            }, "DS3 save backup").start();
        }

        private void restore(Backup backup) {
            // Copying the backup runs off the UI thread; the restart confirmation follows it.
            AlertDialog progress = new AlertDialog.Builder(activity)
                    .setMessage("Copying the backup …")
                    .setCancelable(false)
                    .show();
            new Thread(() -> {
                String failure = null;
                try {
                    SaveSnapshots.prepareRestore(activity, backup);
                } catch (IOException | RuntimeException e) {
                    failure = String.valueOf(e.getMessage());
                }
                String message = failure;
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    // The activity may have finished during the copy, and a dialog shown on a
                    // finished activity has no window to attach to.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    if (message != null) {
                        new AlertDialog.Builder(activity)
                                .setMessage("Could not restore this backup: " + message)
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    if (dialog.isShowing()) {
                        render();
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Restore this backup?")
                            .setMessage("The game restarts and loads the backup from "
                                    + backup.label() + ". Your current save is moved aside,"
                                    + " not deleted. Progress since the last save is lost.")
                            .setCancelable(false)
                            .setPositiveButton("Restart now", (d, which) -> {
                                dialog.dismiss();
                                host.restartGame();
                            })
                            .setNeutralButton("Later", (d, which) ->
                                    toast("The backup replaces your save the next time"
                                            + " the game starts."))
                            .setNegativeButton("Cancel", (d, which) -> {
                                // Cancel drops the prepared restore. Later leaves it for the next
                                // start.
                                SaveSnapshots.cancelPendingRestore(activity);
                                if (dialog.isShowing()) {
                                    render();
                                }
                            })
                            .show();
                });
            }, "DS3 save restore").start();
        }
    }
}
