/*
 * Robolectric tests of the app's file features: saving a position to CSV and KML, recording NMEA
 * from the terminal, and the saved-files screen that opens, shares and deletes recordings. Each
 * test launches MainActivity, connects through host.connectGeode, then works through the screens
 * by clicking views and pressing dialog buttons. The test then checks the files on disk and the
 * intents the app starts. Shared files must leave as content URIs of the FileProvider named by
 * AUTHORITY, and size() reads each URI back through the app's ContentResolver to check it maps to
 * the right file. The press, chosen and clickPopupItem helpers cover the dialogs, choosers and
 * popup menus.
 */
package com.jalnero.geode;

import static com.jalnero.geode.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import com.jalnero.geode.SavedFilesActivity.SavedFilesActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.w3c.dom.Document;
import standin.GeodeStandIn;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * The URIs the app shares are checked against this authority, so it must match the
     * FileProvider the app declares.
     */
    private static final String AUTHORITY = "com.jalnero.geode.provider";
    private final AppHost host = new AppHost();
    private GeodeStandIn geode;

    /**
     * JUnit runs this before each test. Without a mounted state, the app could find no external
     * storage for the points files.
     */
    @Before
    public void mountStorage() {
        // a device with its shared storage mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void savesAPointDeletesAllAndShares() throws Exception {
        // Flow: open the location page, wait for a position, expand the floating menu, tap save,
        // type a description and confirm.
        MainActivity main = host.launchMain().get();
        geode = host.connectGeode(main);
        main.findViewById(R.id.action_location).performClick();
        host.waitFor("the save page", 5000, () -> main.findViewById(R.id.location_menu) != null);
        host.waitFor("a position on screen", 5000, () -> main.getLastGeodePosition() != null);
        main.findViewById(R.id.fab_expand_menu_button).performClick();
        main.findViewById(R.id.location_save).performClick();
        host.step();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.location_add_dialog_description)).setText("Corner post");
        press(AlertDialog.BUTTON_POSITIVE);

        File dir = new File(Environment.getExternalStorageDirectory(), "Documents/GeodeConnect");
        File csv = new File(dir, "pointscsv.csv");
        File kml = new File(dir, "pointskml.kml");
        List<String> lines = Files.readAllLines(csv.toPath());
        // There are exactly two lines: the header and the one saved point.
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("Number,Date,Time,Latitude,Longitude"));
        // Row pattern: point number 1, then date and time as any non-comma text, latitude and
        // longitude to eight decimals, any columns after those, and the description as the last
        // field.
        assertTrue(lines.get(1), lines.get(1).matches("1,[^,]*,[^,]*,45\\.50123450,-73\\.60234560,.*,Corner post"));
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml);
        assertEquals(1, doc.getElementsByTagName("Placemark").getLength());
        // KML writes longitude first, so the coordinates start "-73.60234560,45.50123450,".
        assertTrue(doc.getElementsByTagName("coordinates").item(0).getTextContent()
                .startsWith("-73.60234560,45.50123450,"));
        assertTrue(new String(Files.readAllBytes(kml.toPath()), StandardCharsets.UTF_8).contains("Corner post"));
        // The on-screen table gets one row, mirroring the saved point.
        TableLayout table = main.findViewById(R.id.location_save_position_file_view_container);
        assertEquals(1, table.getChildCount());
        assertEquals("45.50123450", text(table.getChildAt(0), R.id.file_view_latitude));
        assertEquals("-73.60234560", text(table.getChildAt(0), R.id.file_view_longitude));
        assertEquals("Corner post", text(table.getChildAt(0), R.id.file_view_description));

        // share: a chooser over ACTION_SEND_MULTIPLE with both files through the FileProvider
        main.findViewById(R.id.location_share).performClick();
        host.step();
        // Share first asks for confirmation, and the positive button sends both files.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent send = chosen(main, Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            // Each URI is under the provider's "positions" path and names one of the two files.
            assertTrue(uri.toString(), uri.toString().matches("content://" + AUTHORITY + "/positions/points(csv\\.csv|kml\\.kml)"));
            // The size the provider reports for the URI equals the file on disk, which proves the
            // URI resolves back to that file.
            assertEquals(new File(dir, uri.getLastPathSegment()).length(), size(uri));
        }
        // Without the read grant, the app that receives the files could not open the URIs.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // delete all: both files gone, table cleared; sharing now has nothing to offer
        main.findViewById(R.id.location_delete).performClick();
        host.step();
        // Delete also asks first. Confirming must remove both files and clear the table, and a
        // share afterwards only shows the "no files" toast.
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(csv.exists() || kml.exists());
        assertEquals(0, table.getChildCount());
        main.findViewById(R.id.location_share).performClick();
        host.step();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.location_share_no_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedFilesListOpenShareDelete() throws Exception {
        MainActivity main = host.launchMain().get();
        geode = host.connectGeode(main);
        // Capture starts from the terminal page. The recording goes to the app's external files
        // directory.
        main.findViewById(R.id.action_terminal).performClick();
        host.waitFor("the terminal page", 5000, () -> main.findViewById(R.id.terminal_capture_button) != null);
        main.findViewById(R.id.terminal_capture_button).performClick();
        File dir = main.getExternalFilesDir(null);
        host.waitFor("a recording with lines", 10000, () -> {
            // The recording is named nmea_ plus 8 digits, an underscore and 6 digits, plus .txt.
            // The wait needs exactly one such file holding over 100 bytes, so at least some lines
            // were written.
            File[] f = dir.listFiles((d, n) -> n.matches("nmea_\\d{8}_\\d{6}\\.txt"));
            return f != null && f.length == 1 && f[0].length() > 100;
        });
        // A second tap on capture ends the recording before the files list is opened.
        main.findViewById(R.id.terminal_capture_button).performClick();
        host.step();
        File recording = dir.listFiles((d, n) -> n.startsWith("nmea_"))[0];

        main.findViewById(R.id.terminal_saved_files_button).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(SavedFilesActivity.class.getName(), start.getComponent().getClassName());
        // The intent MainActivity started is replayed into a real SavedFilesActivity, since
        // Robolectric only records started activities.
        ActivityController<SavedFilesActivity> controller = Robolectric.buildActivity(SavedFilesActivity.class, start).setup();
        SavedFilesActivity files = controller.get();
        host.step();
        RecyclerView list = files.findViewById(R.id.files_recyclerview);
        assertEquals(1, list.getAdapter().getItemCount()); // the .log file is not listed
        View row = list.getChildAt(0);
        assertEquals(recording.getName(), text(row, R.id.file_name_textview));

        // open: no text viewer installed -> told so; with one -> ACTION_VIEW on a provider URI
        row.performClick();
        host.step();
        // With no activity for text/plain, tapping the row shows a dialog saying no app can open a
        // text file.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message).contains("open a text file"));
        // A made-up viewer is registered with a VIEW filter for text/plain in the DEFAULT
        // category, so the next tap resolves to it.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(files.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(files.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        row.performClick();
        Intent view = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The open uses the provider's "recordings" path with the file name. size() checks it maps
        // to the recording.
        assertEquals("content://" + AUTHORITY + "/recordings/" + recording.getName(), view.getData().toString());
        assertEquals(recording.length(), size(view.getData()));

        // share through the row's menu
        row.findViewById(R.id.file_info_more_btn).performClick();
        host.step();
        clickPopupItem(files, R.id.action_share);
        Intent send = chosen(files, Intent.ACTION_SEND);
        // Sharing sends the same content URI that the open used, wrapped in a chooser.
        assertEquals(view.getData(), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete through the row's menu, confirmed
        row.findViewById(R.id.file_info_more_btn).performClick();
        host.step();
        clickPopupItem(files, R.id.action_delete);
        host.step();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(recording.exists());
        // After the confirmed delete the file is gone, the list is empty, and a "File Deleted"
        // toast shows.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("File Deleted", ShadowToast.getTextOfLatestToast());

        // a file written while the screen was away is listed on return
        controller.pause();
        // createNewFile returns true only if the file did not exist, so the pause really hides a
        // new file from the screen.
        assertTrue(new File(dir, "notes.txt").createNewFile());
        controller.resume();
        host.step();
        // Only notes.txt is listed, because the recording was deleted and the list is rebuilt on
        // resume.
        assertEquals(1, list.getChildCount());
        assertEquals("notes.txt", text(list.getChildAt(0), R.id.file_name_textview));
    }

    /** The size the app's FileProvider reports for the URI, i.e. the file it maps the URI back to. */
    private long size(Uri uri) {
        // Try-with-resources closes the cursor. moveToFirst fails the test if the provider returns
        // no row.
        try (Cursor c = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
    }

    /** Presses a button of the dialog on top (framework or support AlertDialog); the click is delivered on idle. */
    private void press(int which) {
        // Always uses the most recent dialog, and fails if it has been dismissed.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
        host.step();
    }

    /** The chooser the activity started, unwrapped to the intent offered in it. */
    private static Intent chosen(Activity activity, String action) {
        // Takes the next started activity, which must be a chooser. It returns the wrapped intent
        // after checking its action.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    /** Taps the item in the shown popup menu's list (support PopupMenu: a window with a ListView). */
    private void clickPopupItem(Activity activity, int itemId) {
        // Popup menus are not in the activity's view tree. The shadow window manager lists every
        // added window, and the loop searches from the last added, the topmost, down.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView menu = findList(windows.get(w));
            // The menu != null guard skips windows with no list without a separate branch.
            for (int i = 0; menu != null && i < menu.getAdapter().getCount(); i++) {
                Object item = menu.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    // performItemClick with the adapter's own view, position and id delivers the
                    // tap the way a user's tap would.
                    menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
                    host.step();
                    return;
                }
            }
        }
        // Reached only when no window holds a list with the item, for example when the popup never
        // opened.
        throw new AssertionError("no popup menu item " + itemId);
    }

    /**
     * Depth-first search that returns the first ListView with an adapter; a list with no adapter
     * is searched into as a plain view.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
