/*
 * Exercises sharing and sending pictures from the pictures grid under Robolectric, against a sync
 * server created fresh for each test. picturesGrid uploads the named pictures, signs in, refreshes
 * and waits until the grid shows one cell per name. selectFirst long-clicks the first cell to
 * enter action mode, and sendScreen chains both to open the send screen for one share service.
 * Each test drives the UI and then checks the result by reading back the shares the server
 * recorded through shares(). The fields are set in picturesGrid, so it must run before selectFirst
 * or shares(), and leaveApp closes started activities after every test.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import com.gallavio.android.activities.view.CustomSpinner;
import com.gallavio.client.services.Album;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sharing and sending pictures from the pictures grid. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    /**
     * Replaced on every picturesGrid call; shares() and the album check query this instance.
     */
    private SyncServer server;
    /**
     * Starts null in each test because JUnit builds a new instance per test method, and then holds
     * only the first uploaded picture's id.
     */
    private String firstItemId;
    private AndroidMainScreen main;
    private GridView grid;

    private void picturesGrid(String... names) throws Exception {
        server = AppHost.freshServer();
        for (String name : names) {
            Map<String, String> p = new HashMap<String, String>();
            p.put("type", "picture");
            p.put("name", name);
            // The upload reply is a nested map, and the new item's id sits at data.item.id.
            Map<?, ?> a = (Map<?, ?>) server.call("demo", "media", "upload", p, "bytes of " + name);
            // Later uploads leave the value alone, so for "a.jpg", "b.jpg" it keeps the id of
            // a.jpg.
            firstItemId = firstItemId != null ? firstItemId : (String) ((Map<?, ?>) ((Map<?, ?>) a.get("data")).get("item")).get("id");
        }
        main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        main.showWidget(16);
        // The refresh makes the grid fetch the pictures that were uploaded to the server before
        // sign-in.
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        // Loading is asynchronous, so the test idles for up to 20000 ms until the adapter count
        // equals the number of names given.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == names.length, 20000);
    }

    private ActionMode selectFirst() {
        // Builds the cell for position 0 with no recycled view and long-clicks it, which starts
        // the selection action mode.
        grid.getAdapter().getView(0, null, grid).performLongClick();
        AppHost.idle();
        // Reaches the action mode through the current widget's controller, so the grid screen must
        // be the current widget here.
        return (ActionMode) ((AndroidFullSourceView) main.getCurrentWidget()).getController().getActionMode();
    }

    /** The send screen for one synced picture, opened from the grid's share submenu. */
    private AndroidSendItemScreen sendScreen(int serviceMenuId) throws Exception {
        picturesGrid("a.jpg");
        ActionMode mode = selectFirst();
        // The share item must be performed first to open its submenu, and only then the service
        // item inside it.
        mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
        mode.getMenu().performIdentifierAction(serviceMenuId, 0);
        // Waits up to 5000 ms for the next started activity, the send screen.
        return (AndroidSendItemScreen) AppHost.startNext(5000);
    }

    @After
    public void leaveApp() {
        // Closes the activities the test started so the next test begins with none open.
        AppHost.closeStarted();
    }

    @Test
    public void shareSubmenuMailOpensSendAndSends() throws Exception {
        picturesGrid("a.jpg");
        ActionMode mode = selectFirst();
        mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
        Menu services = mode.getMenu().findItem(R.id.menuid_share).getSubMenu();
        // Counts the submenu items that carry the mail id, so asserting exactly 1 fails both when
        // the item is missing and when it appears twice.
        int mail = 0;
        for (int i = 0; i < services.size(); i++) {
            mail += services.getItem(i).getItemId() == R.id.menuid_share_via_email ? 1 : 0;
        }
        assertEquals(1, mail);
        mode.getMenu().performIdentifierAction(R.id.menuid_share_via_email, 0);
        AndroidSendItemScreen send = (AndroidSendItemScreen) AppHost.startNext(5000);
        ((EditText) send.findViewById(R.id.send_item_to_recipient)).setText("friend@example.com");
        ((EditText) send.findViewById(R.id.senditem_lblsubject)).setText("Look");
        shadowOf(send).clickMenuItem(R.id.item_send);
        // Sending finishes the screen at once, while the share reaches the server later, which is
        // why the test waits for it below.
        assertTrue(send.isFinishing());
        AppHost.backTo(main);
        AppHost.idleUntil(() -> shares().size() == 1, 10000);
        Map<String, Object> share = shares().get(0);
        assertEquals("mail", share.get("service"));
        assertEquals("friend@example.com", share.get("recipients"));
        // With one picture selected, the ids field is that single id as a plain string.
        assertEquals(firstItemId, share.get("ids"));
    }

    @Test
    public void recipientTakenOutOfTheFieldIsNotSentTo() throws Exception {
        AndroidSendItemScreen send = sendScreen(R.id.menuid_share_via_email);
        EditText to = send.findViewById(R.id.send_item_to_recipient);
        // Space-separated addresses plus a trailing space are turned by the field into a
        // comma-separated list with no trailing separator, as the next assertion shows.
        to.getText().append("friend@example.com other@example.com third@example.com");
        to.getText().append(" ");
        assertEquals("friend@example.com,other@example.com,third@example.com", to.getText().toString());
        // the last two recipients selected and deleted at once
        to.getText().delete(to.getText().toString().indexOf(','), to.length());
        // Deleting from the first comma to the end leaves only the first address, and the server
        // must record only that one.
        shadowOf(send).clickMenuItem(R.id.item_send);
        AppHost.backTo(main);
        AppHost.idleUntil(() -> shares().size() == 1, 10000);
        assertEquals("friend@example.com", shares().get(0).get("recipients"));
    }

    @Test
    public void mmsContactPickedFromThePhoneShowsAsARecipient() throws Exception {
        AndroidSendItemScreen send = sendScreen(R.id.menuid_share_via_mms);
        // Registered under the contacts authority after the send screen is open, so the picker
        // result below is resolved by OnePhoneContact.
        Robolectric.setupContentProvider(OnePhoneContact.class, ContactsContract.AUTHORITY);
        send.findViewById(R.id.send_item_to_recipient_lbl).performClick();
        // Clicking the label starts the contact picker for a result, and the test answers it with
        // a data URI ending in "1".
        Intent pick = shadowOf(send).getNextStartedActivityForResult().intent;
        shadowOf(send).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        // The field shows the contact's display name, while the recipient recorded at the end is
        // the phone number.
        assertEquals("Ann", ((EditText) send.findViewById(R.id.send_item_to_recipient)).getText().toString());
        shadowOf(send).clickMenuItem(R.id.item_send);
        AppHost.backTo(main);
        AppHost.idleUntil(() -> shares().size() == 1, 10000);
        assertEquals("+15550100", shares().get(0).get("recipients"));
    }

    /** The phone's contacts app with one phone number, as the contact picker hands it back. */
    public static class OnePhoneContact extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // A row comes back only for the exact projection number then display name, in that
            // order; any other projection gets an empty cursor with its columns.
            if (Arrays.asList(projection).equals(Arrays.asList(Phone.NUMBER, Phone.DISPLAY_NAME))) {
                c.addRow(new Object[] { "+15550100", "Ann" });
            }
            return c;
        }
        /**
         * The remaining provider operations are not used by the pick flow and return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sendToOffersTheItemsLinkInTheShareChooser() throws Exception {
        // Two pictures are uploaded so the page check can show that only the selected one is
        // linked; grid position 0 holds b.jpg.
        picturesGrid("a.jpg", "b.jpg");
        ActionMode mode = selectFirst();
        mode.getMenu().performIdentifierAction(R.id.menuid_sendto, 0);
        // The send-to action starts the chooser asynchronously, so the test waits until an
        // activity has been started.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is opened as a web page, and the third element of the returned array is
        // the page body checked below.
        String page = AppHost.webPage(send.getStringExtra(Intent.EXTRA_TEXT), null)[2];
        assertTrue(page, page.contains("<li>b.jpg</li>") && !page.contains("a.jpg"));
    }

    @Test
    public void sendToFlickrCreatesTheNewAlbumFirst() throws Exception {
        AndroidSendItemScreen send = sendScreen(R.id.menuid_sent_to_flickr);
        shadowOf(send).clickMenuItem(R.id.item_send);
        // Sending to this service first shows a dialog that asks for a new album name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.create_album_attribute)).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(send::isFinishing, 10000);
        AppHost.backTo(main);
        AppHost.idleUntil(() -> shares().size() == 1, 10000);
        Map<String, String> p = new HashMap<String, String>();
        p.put("service", "flickr");
        // Reads the albums the server holds for the "flickr" service and takes the first, found at
        // data.albums[0].
        Map<?, ?> album = (Map<?, ?>) ((List<?>) ((Map<?, ?>) ((Map<?, ?>) server.call("demo", "service/album", "get", p, null)).get("data")).get("albums")).get(0);
        assertEquals("Trip", album.get("name"));
        assertEquals("is_private", album.get("privacy"));
        // The share must name the new album's id, which shows the album existed before the share
        // was recorded.
        assertEquals(album.get("id"), shares().get(0).get("album"));
        assertEquals("flickr", shares().get(0).get("service"));
    }

    @Test
    public void albumPickerTapShowsTheServicesAlbums() throws Exception {
        AndroidSendItemScreen send = sendScreen(R.id.menuid_sent_to_flickr);
        // Advances the main looper clock by 50 ms before the album is saved on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        server.call("demo", "service/album", "save", null, "{\"data\":{\"service\":\"flickr\",\"album\":{\"name\":\"Trip\"}}}");
        CustomSpinner albums = send.findViewById(R.id.senditem_albumspinner);
        // the first tap fetches the albums, a tap after that opens the list
        albums.performClick();
        // Waits until the spinner holds two entries; the saved album is at position 0, as the last
        // assertion checks.
        AppHost.idleUntil(() -> albums.getAdapter().getCount() == 2, 10000);
        // A real sleep followed by idle lets work that was posted after the fetch run before the
        // second tap.
        Thread.sleep(100);
        AppHost.idle();
        albums.performClick();
        assertTrue("the second tap opens the list", albums.hasBeenOpened());
        assertEquals("Trip", ((Album) albums.getAdapter().getItem(0)).getName());
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> shares() {
        // Reads every share of user demo from the server, a list at data.shares.
        Map<String, Object> a = (Map<String, Object>) server.call("demo", "media/share", "get", null, null);
        return (List<Map<String, Object>>) ((Map<String, Object>) a.get("data")).get("shares");
    }
}
