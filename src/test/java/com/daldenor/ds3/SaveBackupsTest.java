/*
 * Runs the save-backup feature end to end under Robolectric: the backup dialog in MainActivity,
 * SaveSnapshots called directly, and SaveBackup.copyInto, all reaching a temporary folder through
 * DocumentsContract calls that the Tree provider serves. host() registers Tree over a fresh temp
 * directory and points the tree Uri at its "DS3 saves" folder. start() waits until the game runs
 * and has a save. Helpers lay out backups by hand, with or without the "DS3 backup.txt" marker.
 * They also count marked folders and read the save that the last restore moved aside under
 * BEFORE_RESTORE.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class SaveBackupsTest {

    /**
     * The host's document tree: a folder on this machine served as the DocumentsContract calls
     * SaveSnapshots makes reach a provider (query, create, delete, open). Ids are paths under top.
     */
    public static final class Tree extends ContentProvider {
        /**
         * Has to match the authority registered in host() and used to build the tree Uri, or
         * resolver calls find no provider.
         */
        static final String AUTHORITY = "com.daldenor.ds3.test.tree";
        /**
         * Static because Robolectric creates the provider instance itself. host() sets it to a
         * fresh temp directory, and every document id is a path below it, so id "DS3 saves/x" is
         * top/DS3 saves/x.
         */
        static File top;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                            String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            MatrixCursor c = new MatrixCursor(projection);
            // A children Uri built by DocumentsContract ends in "children" and gets one row per
            // entry of the folder. Any other Uri gets a single row for the document itself.
            if (!"children".equals(uri.getLastPathSegment())) {
                row(c, id);
            } else {
                String[] names = new File(top, id).list();
                if (names != null) for (String name : names) row(c, id + "/" + name);
            }
            return c;
        }

        /**
         * Only id, display name and MIME type are filled, with the directory MIME type marking
         * folders. Other projected columns stay null.
         */
        private static void row(MatrixCursor c, String id) {
            File f = new File(top, id);
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id);
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE,
                    f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            // Delete is recognized by its method name. Every other call is handled as a create
            // under the Uri in the extras.
            if (method.equals("android:deleteDocument")) {
                // A folder goes with its contents, as the phone's storage provider does it.
                try (Stream<Path> all = Files.walk(new File(top, id).toPath())) {
                    // Walking in reverse path order deletes children before their parents, e.g.
                    // a/b/c, then a/b, then a, so each folder is already empty when its turn
                    // comes.
                    all.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return null;
            }
            // The new id is the parent id, "/" and the display name, with no renaming when the
            // name is taken.
            String child = id + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            File f = new File(top, child);
            try {
                // mkdir and createNewFile return false when the name already exists, so a
                // duplicate create, like a failed one, gives null instead of a Uri.
                if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? f.mkdir() : f.createNewFile())) return null;
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI,
                    DocumentsContract.buildDocumentUriUsingTree(uri, child));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(top, DocumentsContract.getDocumentId(uri)),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ActivityController<MainActivity> controller;
    private final Application app = RuntimeEnvironment.getApplication();
    private File backups;
    private Uri tree;

    @Before
    public void host() throws Exception {
        Launch.host();
        // top has to be set before any resolver call reaches Tree, since every id resolves against
        // it.
        Tree.top = Files.createTempDirectory("tree").toFile();
        backups = new File(Tree.top, "DS3 saves");
        backups.mkdirs();
        Robolectric.setupContentProvider(Tree.class, Tree.AUTHORITY);
        tree = DocumentsContract.buildTreeDocumentUri(Tree.AUTHORITY, backups.getName());
    }

    @After
    public void end() {
        if (controller != null) controller.get().stopGame(null);
    }

    /** Clicks the view with this text in a showing dialog once it shows enabled. */
    private static void click(String text) throws Exception {
        // Polls until the view both exists and is enabled, so a button that enables later is not
        // clicked while disabled.
        Launch.until(() -> Launch.findInDialogs(text) != null
                && Launch.findInDialogs(text).isEnabled(), text);
        Launch.click(Launch.findInDialogs(text));
    }

    /** The game started from its launcher intent, with the save the runtime writes at start. */
    private MainActivity start() throws Exception {
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        Launch.until(() -> a.gameRunning() && save().isFile(), "the game runs and has saved");
        return a;
    }

    private File save() {
        return new File(SaveSnapshots.savedata(app), "1/" + Fixture.TITLE + "/userdata0000");
    }

    /** The folder picker answers with the host's tree. */
    private void pickTree(MainActivity a) throws Exception {
        click("Choose folder …");
        // The button must launch ACTION_OPEN_DOCUMENT_TREE. The reply then hands back the host
        // tree with RESULT_OK, as a picker would.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
    }

    private int complete() {
        // Only subfolders holding the marker count. A null from listFiles counts as 0.
        File[] marked = backups.listFiles(f -> new File(f, "DS3 backup.txt").isFile());
        return marked == null ? 0 : marked.length;
    }

    /** The save the last restore moved aside. */
    private String aside() throws IOException {
        // Sorted by name, with the last taken as the newest, so this relies on names sorting by
        // time. At least one entry must exist.
        File[] restores = new File(SaveSnapshots.appRoot(app), SaveSnapshots.BEFORE_RESTORE)
                .listFiles();
        Arrays.sort(restores);
        return new String(Files.readAllBytes(new File(restores[restores.length - 1],
                "1/" + Fixture.TITLE + "/userdata0000").toPath()));
    }

    /** A backup as SaveSnapshots lays it out, by hand; {@code files} < 0 leaves out the marker. */
    private String backup(long time, String text, int files) throws IOException {
        // The name is PREFIX plus local time, e.g. at("2020-05-10 12-01-00") gives PREFIX +
        // "2020-05-10 12-01-00", the same pattern at() parses.
        String name = SaveSnapshots.PREFIX
                + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date(time));
        File dir = new File(backups, name);
        Fixture.write(new File(dir, "1/" + Fixture.TITLE + "/userdata0000"), text.getBytes());
        if (files >= 0) {
            Fixture.write(new File(dir, "DS3 backup.txt"),
                    ("files=" + files + "\nbytes=" + text.length() + "\n").getBytes());
        }
        return name;
    }

    private static long at(String stamp) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).parse(stamp).getTime();
    }

    /**
     * A folder is chosen, the worker backs the save up by itself, Back up now adds one, a
     * restore left for later replaces the save at the next start of the app.
     */
    @Test
    public void backedUpThenRestoredAtTheNextStart() throws Exception {
        Fixture.readyGame(app);
        MainActivity a = start();
        Launch.menu(a, "Game", "Save backups");
        assertTrue(Launch.findInDialogs("Folder: Off") != null);
        pickTree(a);
        // Choosing a folder alone makes a first backup, so one complete folder appears before any
        // button is pressed.
        Launch.until(() -> complete() == 1, "the worker's backup of the new folder");
        click("Back up now");
        Launch.until(() -> ShadowToast.showedToast("Save backed up."), "Back up now");
        assertEquals(2, complete());
        // New content in the save lets the copy that the restore moves aside be told apart from
        // the backup.
        Files.write(save().toPath(), "later progress".getBytes());
        click("Restore");
        // Later leaves the restore pending instead of applying it in the running game.
        click("Later");
        assertTrue(ShadowToast.showedToast(
                "The backup replaces your save the next time the game starts."));
        Launch.until(() -> Launch.findInDialogs(
                "A backup replaces your save the next time the game starts.") != null,
                "the page tells of the waiting restore");
        // The first listed backup is the one the restore names, so its label has to appear in the
        // toast after the next start.
        String label = SaveSnapshots.list(app, tree, false).get(0).label();
        click("Close");
        Launch.menu(a, "Quit");
        Launch.until(() -> !a.gameRunning() && a.isFinishing(), "quit");
        // Destroying the activity ends this run of the app, so the next start() is where the
        // pending restore applies.
        controller.pause().stop().destroy();

        start();
        assertFalse(SaveSnapshots.hasPendingRestore(app));
        assertEquals("later progress", aside());
        assertTrue(ShadowToast.showedToast("Save restored from the backup of " + label + "."));
        // A copy into a folder that holds other files too is checked on what it copied.
        File into = Files.createTempDirectory("into").toFile();
        Fixture.write(new File(into, "other"), new byte[1]);
        SaveBackup.copyInto(save().getParentFile(), into);
    }

    /**
     * A folder with a backup from before is offered on the pick; Cancel and Cancel restore leave
     * the save alone, Restart now restores it in the running game.
     */
    @Test
    public void restoreCancelledOrDoneNow() throws Exception {
        // One hour old and marked for its one file, so picking the folder offers it for restore.
        backup(System.currentTimeMillis() - 3_600_000L, "old save", 1);
        Fixture.readyGame(app);
        MainActivity a = start();
        Launch.menu(a, "Game", "Save backups");
        pickTree(a);
        Launch.until(() -> Launch.findInDialogs("This folder has backups") != null, "the offer");
        click("Restore");
        click("Cancel");
        assertFalse(SaveSnapshots.hasPendingRestore(app));
        click("Restore");
        click("Later");
        // Later, then Cancel restore, drops the pending restore and its line from the page.
        click("Cancel restore");
        assertFalse(SaveSnapshots.hasPendingRestore(app));
        assertEquals(null,
                Launch.findInDialogs("A backup replaces your save the next time the game starts."));
        // Read before Restart now, because this content is what the restore must move aside.
        String running = new String(Files.readAllBytes(save().toPath()));
        click("Restore");
        click("Restart now");
        Launch.until(() -> new File(SaveSnapshots.appRoot(app), SaveSnapshots.BEFORE_RESTORE)
                .isDirectory() && a.gameRunning(), "restored and running again");
        assertEquals(running, aside());
    }

    /** The newest ten, the newest of each of seven days played, the size budget. */
    @Test
    public void whichBackupsAreKept() throws Exception {
        List<String> made = new ArrayList<>();
        // Eleven marked backups on 10 May, from 12:11 down to 12:01, so made.get(0) is the newest
        // of them.
        for (int i = 11; i >= 1; i--) {
            made.add(backup(at("2020-05-10 12-00-00") + i * 60_000L, "s", 1));
        }
        String may7 = backup(at("2020-05-07 12-00-00"), "s", 1);
        String april = backup(at("2020-04-01 12-00-00"), "s", 1);
        Fixture.write(save(), "now".getBytes());
        SaveSnapshots.setFolder(app, tree);
        String newest = SaveSnapshots.backUp(app);
        // Kept: the new one plus made 0 to 8 as the ten newest. 12:02 and 12:01 go, since 10 May's
        // newest is already kept. 7 May and 1 April stay as the newest of their days.
        Set<String> kept = new HashSet<>(made.subList(0, 9));
        kept.addAll(List.of(newest, may7, april));
        assertEquals(kept, new HashSet<>(Arrays.asList(backups.list())));

        long mb = 1024 * 1024;
        // With a 64 MB budget, 40, 1 and 1 MB sum to 42. The fourth's 30 MB would make 72, so only
        // the first three stay.
        List<String> four = made.subList(0, 4);
        // 40 + 1 + 1 MB are in; 30 more passes 64 MB. Unmeasured counts as the largest.
        assertEquals(new HashSet<>(made.subList(0, 3)),
                SaveSnapshots.retained(four, List.of(40 * mb, mb, mb, 30 * mb)));
        // Taking the -1 as the largest size, 40 MB, it and the first alone would make 80. So of
        // the four, the three that fit the budget are kept.
        assertEquals(3, SaveSnapshots.retained(four, List.of(40 * mb, -1L, mb, mb)).size());
    }

    /**
     * A backup without its marker is no backup: not listed, removed once an hour old. One whose
     * marker counts other files is not restored.
     */
    @Test
    public void incompleteBackupsIgnored() throws Exception {
        long now = System.currentTimeMillis();
        // Two hours old with no marker: not listed, and old enough to be removed by the next
        // backUp.
        backup(now - 2 * 3_600_000L, "half", -1);
        String fresh = backup(now - 300_000L, "half", -1);
        // Marked for two files while only one is written, so it is listed, but a restore refuses
        // it with the found and expected counts.
        String short1 = backup(now - 3 * 3_600_000L, "save", 2);
        Fixture.write(save(), "mine".getBytes());
        SaveSnapshots.setFolder(app, tree);
        List<SaveSnapshots.Backup> listed = SaveSnapshots.list(app, tree, false);
        assertEquals(1, listed.size());
        assertEquals(short1, listed.get(0).name);
        try {
            SaveSnapshots.prepareRestore(app, listed.get(0));
            fail("restored a short backup");
        } catch (IOException e) {
            assertEquals("incomplete (1 of 2 files)", e.getMessage());
        }
        assertFalse(SaveSnapshots.hasPendingRestore(app));
        String newest = SaveSnapshots.backUp(app);
        // The backUp pass removed only the two-hour-old unmarked folder and kept the
        // five-minute-old one.
        assertEquals(Set.of(newest, fresh, short1), new HashSet<>(Arrays.asList(backups.list())));
        assertEquals("mine", new String(Files.readAllBytes(save().toPath())));
    }
}
