/*
 * Tests albums, which are labels of type picture, end to end against a fresh test server. Every
 * test starts with picturesWithAlbum: it uploads two pictures, saves the album Trip holding the
 * first, signs in, shows section 16 and refreshes until the grid holds both. The tests then drive
 * the album list on the main screen, the multiselect action mode, the item page and the album
 * picker activity. Each result is checked by asking the server for its labels rather than by
 * reading the screen alone. Picker results are handed back by hand with receiveResult, and the
 * After step closes every activity a test started.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Albums of the pictures source: listing, filtering, adding and removing items. */
@RunWith(RobolectricTestRunner.class)
public class LabelJobsTest {

    private SyncServer server;
    private AndroidMainScreen main;
    private GridView grid;

    /** Two server pictures, the first in the album "Trip", synced and shown in the pictures grid. */
    private void picturesWithAlbum() throws Exception {
        server = AppHost.freshServer();
        String first = upload("a.jpg");
        upload("b.jpg");
        // The album's JSON names only the first upload's id. So Trip starts with one item, and
        // filtering by it leaves one of the two grid cells.
        server.call("demo", "label", "save", null,
                "{\"data\":{\"label\":{\"name\":\"Trip\",\"type\":\"picture\",\"items\":[{\"id\":\"" + first + "\"}]}}}");
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // Switches to section 16 before the refresh, so the grid looked up next belongs to the
        // shown widget.
        main.showWidget(16);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // The wait ends only once the sync has delivered both uploads to the adapter. It allows 20
        // seconds, since a full refresh runs first.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 20000);
    }

    @After
    public void leaveApp() {
        // Closes the activities a test started, so the next test's startNext and backTo don't find
        // leftovers.
        AppHost.closeStarted();
    }

    @Test
    public void albumListFiltersTheGrid() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        // albums() returns null until both the list and its adapter exist, so it is tested before
        // the adapter is read.
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 1, 5000);
        ListView albums = albums();
        // The row is built fresh with a null convert view and clicked at position 0 with id 0.
        albums.performItemClick(albums.getAdapter().getView(0, null, albums), 0, 0);
        // Picking Trip filters the grid to the album's single item, and the action bar then shows
        // the album's name.
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000);
        assertEquals("Trip", main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void albumListCoversTheGrid() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        AppHost.idleUntil(() -> albums() != null, 5000);
        // An opaque background means the grid behind the album list does not show through.
        Drawable back = ((AndroidFullSourceView) main.getCurrentWidget()).getLabelsFragment().getView().getBackground();
        assertTrue(back != null && back.getOpacity() == PixelFormat.OPAQUE);
    }

    @Test
    public void removePictureFromShownAlbum() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 1, 5000);
        albums().performItemClick(albums().getAdapter().getView(0, null, albums()), 0, 0);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000);
        // A long click on a cell starts the controller's action mode with that item selected, and
        // the removal runs from that mode's menu.
        grid.getAdapter().getView(0, null, grid).performLongClick();
        AppHost.idle();
        ActionMode mode = (ActionMode) ((AndroidFullSourceView) main.getCurrentWidget()).getController().getActionMode();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_removefromlabel, 0);
        // Waits until both the server's album and the filtered grid are empty, so the grid is
        // known to have reloaded after the removal.
        AppHost.idleUntil(() -> ((List<?>) labels().get(0).get("items")).isEmpty() && grid.getAdapter().getCount() == 0, 10000);
    }

    /** Opens the page of the grid's first item. */
    private AndroidOpenItemScreen openFirst() throws Exception {
        grid.getAdapter().getView(0, null, grid).performClick();
        return (AndroidOpenItemScreen) AppHost.startNext(5000);
    }

    @Test
    public void pageAddsItsItemToAPickedAlbum() throws Exception {
        picturesWithAlbum();
        AndroidOpenItemScreen page = openFirst();
        shadowOf(page).clickMenuItem(R.id.menuid_addtolabel);
        AndroidLabelPickerScreen picker = (AndroidLabelPickerScreen) AppHost.startNext(5000);
        pickTheAlbumFor(page, picker);
    }

    /** The device turns while the album picker is open: it shows one album list, and the pick adds the page's item. */
    @Test
    public void pageAddsItsItemToAPickedAlbumAcrossARotation() throws Exception {
        picturesWithAlbum();
        AndroidOpenItemScreen page = openFirst();
        shadowOf(page).clickMenuItem(R.id.menuid_addtolabel);
        // Both activities are recreated to mimic a rotation: the picker first, then the page that
        // will receive its result.
        AndroidLabelPickerScreen picker = (AndroidLabelPickerScreen) AppHost.recreate(AppHost.startNext(5000));
        page = (AndroidOpenItemScreen) AppHost.recreate(page);
        // Recreation must leave exactly one LabelsFragment in the picker, not a restored one plus
        // a newly added one.
        assertEquals(1, picker.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LabelsFragment).count());
        pickTheAlbumFor(page, picker);
    }

    /** Picks the picker's one album and hands the answer to the page: the album gets the page's item. */
    private void pickTheAlbumFor(AndroidOpenItemScreen page, AndroidLabelPickerScreen picker) throws Exception {
        ListView list = (ListView) picker.findViewById(R.id.actlabel_list);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Delivers the picker's result code and intent to the page, as Android would when the
        // picker closes.
        shadowOf(page).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The album held one item, so a count of 2 shows the add reached the server.
        AppHost.idleUntil(() -> ((List<?>) labels().get(0).get("items")).size() == 2, 10000);
        settle();
    }

    @Test
    public void pageRemovesItsItemFromTheShownAlbum() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 1, 5000);
        albums().performItemClick(albums().getAdapter().getView(0, null, albums()), 0, 0);
        AppHost.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000);
        // With the grid filtered to Trip, the only item opened is the album's own item, so
        // removing it empties the album.
        shadowOf(openFirst()).clickMenuItem(R.id.menuid_removefromlabel);
        AppHost.idleUntil(() -> ((List<?>) labels().get(0).get("items")).isEmpty(), 10000);
        settle();
    }

    /** Picks an entry of the single-choice dialog the app shows now. */
    private static void choose(int which) {
        // Waits for the newest dialog to be a showing support AlertDialog. An older dialog or one
        // not yet shown would give the wrong list.
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The position and id passed are both which, so the dialog's listener sees the same entry
        // either way.
        choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
    }

    @Test
    public void shareAlbumToServiceThenDeleteItFromItsMoreMenu() throws Exception {
        picturesWithAlbum();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 1, 5000);
        View row = albums().getAdapter().getView(0, null, albums());
        // An unshared album's row hides its more button and offers share instead.
        assertEquals(View.GONE, row.findViewById(R.id.rowlabel_lblmoreover).getVisibility());
        row.findViewById(R.id.rowlabel_lblshare).performClick();
        choose(0);
        // Waits on the server's shared flag first, then on the row. Rows are rebuilt with getView
        // on each poll, so the check sees the adapter's current state.
        AppHost.idleUntil(() -> Boolean.TRUE.equals(labels().get(0).get("shared")), 10000);
        AppHost.idleUntil(() -> albums().getAdapter().getView(0, null, albums())
                .findViewById(R.id.rowlabel_lblmoreover).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, albums().getAdapter().getView(0, null, albums()).findViewById(R.id.rowlabel_lblshare).getVisibility());

        albums().getAdapter().getView(0, null, albums()).findViewById(R.id.rowlabel_lblmoreover).performClick();
        // Entry 1 of the more menu deletes the album. The wait then requires both the server and
        // the list to have no albums left.
        choose(1);
        AppHost.idleUntil(() -> labels().isEmpty() && albums().getAdapter().getCount() == 0, 10000);
    }

    /** Selects the first cell of the grid and opens the album picker from the multiselect menu. */
    private AndroidLabelPickerScreen openPicker() throws Exception {
        // Selects the first cell through a long click, then runs the add-to-album action from the
        // action mode's menu. The picker opens as a new activity.
        grid.getAdapter().getView(0, null, grid).performLongClick();
        AppHost.idle();
        ActionMode mode = (ActionMode) ((AndroidFullSourceView) main.getCurrentWidget()).getController().getActionMode();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_addtolabel, 0);
        return (AndroidLabelPickerScreen) AppHost.startNext(5000);
    }

    /** Hands the picker's answer back to the main screen, as Android does when it closes. */
    private void closePicker(AndroidLabelPickerScreen picker) {
        AppHost.idle();
        // The picker finishes itself once a choice is made. Its result is still in its shadow, so
        // it can be handed back afterwards.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Brings the main screen back to the front so later clicks and waits act on it.
        AppHost.backTo(main);
    }

    @Test
    public void addPictureToExistingAlbum() throws Exception {
        picturesWithAlbum();
        AndroidLabelPickerScreen picker = openPicker();
        ListView list = (ListView) picker.findViewById(R.id.actlabel_list);
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        View row = list.getAdapter().getView(0, null, list);
        // Inside the picker, Trip's row shows the more button and hides share.
        assertEquals(View.GONE, row.findViewById(R.id.rowlabel_lblshare).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rowlabel_lblmoreover).getVisibility());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        closePicker(picker);
        AppHost.idleUntil(() -> ((List<?>) labels().get(0).get("items")).size() == 2, 10000);
        settle();
    }

    @Test
    public void addPictureToNewAlbum() throws Exception {
        picturesWithAlbum();
        AndroidLabelPickerScreen picker = openPicker();
        AlertDialog dialog = nameDialog(picker);
        ((EditText) dialog.findViewById(EDIT_ID)).setText("Beach");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closePicker(picker);
        // The server lists the new album after Trip, which is why index 1 is read. The wait also
        // requires its one item to have arrived.
        AppHost.idleUntil(() -> labels().size() == 2 && ((List<?>) labels().get(1).get("items")).size() == 1, 10000);
        settle();
        assertEquals("Beach", labels().get(1).get("name"));
        assertEquals(1, ((List<?>) labels().get(1).get("items")).size());
    }

    @Test
    public void newAlbumIsListedWithoutASync() throws Exception {
        picturesWithAlbum();
        AndroidLabelPickerScreen picker = openPicker();
        AlertDialog dialog = nameDialog(picker);
        ((EditText) dialog.findViewById(EDIT_ID)).setText("Mills and Water");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closePicker(picker);
        settle();
        shadowOf(main).clickMenuItem(R.id.menuid_set_pictures);
        // The main screen's album list shows both albums with no refresh in between.
        AppHost.idleUntil(() -> albums() != null && albums().getAdapter().getCount() == 2, 5000);
    }

    @Test
    public void newAlbumNameMustBeGivenAndUnique() throws Exception {
        picturesWithAlbum();
        AndroidLabelPickerScreen picker = openPicker();
        // The picker's list is loaded before typing, so Trip is already there when the duplicate
        // name is tried.
        AppHost.idleUntil(() -> ((ListView) picker.findViewById(R.id.actlabel_list)).getAdapter() != null, 5000);
        AlertDialog dialog = nameDialog(picker);
        ((EditText) dialog.findViewById(EDIT_ID)).setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A blank name is refused with one toast. The toast's text is passed as the assertion
        // message to show what was said on failure.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, ShadowToast.shownToastCount());
        dialog = nameDialog(picker);
        ((EditText) dialog.findViewById(EDIT_ID)).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The duplicate gets a second toast, the picker stays open and the server still has only
        // Trip.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(picker.isFinishing());
        assertEquals(1, labels().size());
    }

    /** Lets the grid take in the album change: the app tells the user, then shows the items again. */
    private static void settle() throws InterruptedException {
        // Waits for any toast since the test began, then lets 200 ms of real time pass and drains
        // the looper again. Work posted after the toast, such as the grid reloading, has then run.
        AppHost.idleUntil(() -> ShadowToast.shownToastCount() > 0, 10000);
        Thread.sleep(200);
        AppHost.idle();
    }

    /**
     * Id the test puts on the name dialog's text field, so findViewById can reach it in the tests
     * above.
     */
    private static final int EDIT_ID = 0x7f7f0001;

    /** Taps the picker's add button and returns the name dialog, its text field given an id. */
    private AlertDialog nameDialog(AndroidLabelPickerScreen picker) {
        shadowOf(picker).clickMenuItem(R.id.menuid_addlabel);
        AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 5000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Searches the dialog's whole window for its first text field, which is the only way the
        // test reaches it.
        findEdit(dialog.getWindow().getDecorView()).setId(EDIT_ID);
        return dialog;
    }

    /**
     * Depth-first, in child order: returns the first EditText found, or null when the tree holds
     * none.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    private ListView albums() {
        ListView list = (ListView) main.findViewById(R.id.actlabel_list);
        // Gives null both when the album list is absent and when its adapter is not yet set, so
        // callers can poll with one check.
        return list != null && list.getAdapter() != null ? list : null;
    }

    @SuppressWarnings("unchecked")
    private String upload(String name) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("type", "picture");
        p.put("name", name);
        // The server's answer is a map whose data.item.id is the new picture's id, which the album
        // JSON then refers to.
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media", "upload", p, "bytes of " + name);
        return (String) ((Map<String, Object>) ((Map<String, Object>) a.get("data")).get("item")).get("id");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> labels() {
        // Reads the server's picture labels as maps. The tests look at the name, items and shared
        // keys.
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "label", "get", Collections.singletonMap("type", "picture"), null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("labels");
    }
}
