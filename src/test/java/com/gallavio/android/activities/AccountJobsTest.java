/*
 * Robolectric tests of the account settings screen and the edit screens it opens, run against a
 * stub sync server recreated for every test with a signed-in demo user. Each test drives
 * activities through menu items, clicks, key events and activity results, then waits with
 * AppHost.idleUntil for background work before asserting. Checks look at the views, at toasts and
 * dialogs, or at what the stub server holds, read directly through server.call by the helpers at
 * the end. Profile display and editing, storage and trash, logout, field validation, picture
 * picking and upload, and the upgrade links are covered.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.platform.util.AndroidMediaUtils;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.storage.Tuple;
import com.gallavio.test.AppHost;
import com.gallavio.test.SwitchableApp;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Account settings (screen 17): personal info, storage and trash, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SwitchableApp.class)
public class AccountJobsTest {

    /**
     * Stub server read and changed directly by the helpers, bypassing the app.
     */
    private SyncServer server;
    private Controller controller;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, so uploads and edits from one test never reach another.
        server = AppHost.freshServer();
        controller = AppHost.signedIn("demo", "demo1234");
        configuration = controller.getConfiguration();
    }

    /** The personal info tab shows the profile the server holds. */
    @Test
    public void accountSettingsShowPersonalInfo() throws Exception {
        Activity account = openAccount();
        EditText first = account.findViewById(R.id.account_firstname_edittext);
        // The profile loads in the background, so the test waits for the first name; once it has
        // arrived, the other fields are checked without waiting.
        AppHost.idleUntil(() -> "Dana".equals(first.getText().toString()), 10000);
        assertEquals("Demo", text(account, R.id.account_lastname_edittext));
        assertEquals("demo@example.com", text(account, R.id.account_email_edittext));
        assertEquals("demo", text(account, R.id.account_username_txt));
    }

    /** The storage tab shows what is used and in the trash; emptying it purges the trash. */
    @Test
    public void storageShowsQuotaAndEmptiesTrash() throws Exception {
        // the type the app's own pictures sync uploads with
        String id = upload("a.jpg", controller.getCustomization().getDefaultSourceUri(16));
        // Deleting the uploaded item moves it into the server's trash.
        server.call("demo", "media", "delete", Collections.singletonMap("id", id), null);
        Activity account = openAccount();
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle();
        // Waits until the app has read the trash size from the server.
        AppHost.idleUntil(() -> configuration.getOldSpaceTrash() == 10, 10000);
        TextView trash = account.findViewById(R.id.accountsettings_lbltrashstorage);
        assertEquals(View.VISIBLE, trash.getVisibility());
        // the trash counts arrive just after the quota: until then the app answers "already empty"
        AppHost.idleUntil(() -> {
            // Each round chooses the menu item again until a confirmation dialog appears.
            account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_storage_empty_trash));
            AppHost.idle();
            return AppHost.dialogMessage() != null;
        }, 10000);
        // The question counts one item, the single upload deleted above.
        assertEquals(controller.getLocalization().getLanguageWithNumber("accountsettings_empty_trash_question", 1),
                AppHost.dialogMessage());
        // Confirms emptying the trash.
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's trash must end up empty, and after that the app's stored trash size drops
        // to 0.
        AppHost.idleUntil(() -> trashed().isEmpty(), 10000);
        AppHost.idleUntil(() -> configuration.getOldSpaceTrash() == 0, 10000);
        // the quota read again shows its amount and its used-space label
        AppHost.idle();
        AppHost.idleUntil(() -> account.findViewById(R.id.accountsettings_lblusedspace_amount).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, account.findViewById(R.id.accountsettings_lblusedspace).getVisibility());
    }

    /** Log out asks first, then goes back to the sign-in flow with the credentials to check. */
    @Test
    public void logoutAsksThenShowsWelcome() throws Exception {
        Activity account = openAccount();
        // Logout first shows a confirmation dialog, accepted on the next line.
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_profile_logout));
        AppHost.idle();
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity next = AppHost.startNext(10000);
        assertEquals(AndroidWelcomeScreen.class, next.getClass());
        // The app must check the credentials again on the next sign-in.
        assertTrue(configuration.getCredentialsCheckPending());
        assertTrue(account.isFinishing());
    }

    /** Edit the personal info; saving stores it on the server and the account shows it. */
    @Test
    public void editPersonalInfoSavesOnServer() throws Exception {
        editShows(openAccount());
    }

    /**
     * After the screen turns (Android recreates it), an edit shows on its personal tab, and
     * the profile message shows once.
     */
    @Test
    public void editShowsOnceAfterTheScreenTurns() throws Exception {
        // recreate rebuilds the activity as Android does when the screen turns.
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().recreate().get();
        AppHost.idle();
        editShows(account);
        // Only one toast may have shown in total, even though the activity was built twice.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Edits the first name and phone from the account screen; the server and the screen show them. */
    private void editShows(Activity account) throws Exception {
        AppHost.idleUntil(() -> "Dana".equals(text(account, R.id.account_firstname_edittext)), 10000);
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_profile_edit));
        Activity edit = AppHost.startNext(10000);
        // The edit screen opens with the current profile filled in.
        assertEquals("Dana", text(edit, R.id.account_edit_firstname_edittext));
        ((EditText) edit.findViewById(R.id.account_edit_firstname_edittext)).setText("Dina");
        ((EditText) edit.findViewById(R.id.account_edit_phone_edittext)).setText("+1 555 555 0199");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        AppHost.idleUntil(edit::isFinishing, 10000);
        assertEquals("Dina", profile().get("firstname"));
        // Spaces are removed before saving: "+1 555 555 0199" is stored as "+15555550199".
        assertEquals("+15555550199", profile().get("phonenumber"));
        // Robolectric does not pass results between activities, so the edit screen's result code
        // and intent are handed to the account screen here.
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppHost.idle();
        // The account screen shows the new name once it has taken the result.
        assertEquals("Dina", text(account, R.id.account_firstname_edittext));
    }

    /** A picture picked on Edit account and left with Back asks first: nothing unsaved is returned. */
    @Test
    public void pictureLeftWithBackAsksToDiscard() throws Exception {
        // A 40 by 30 PNG in the cache stands in for a picked picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity edit = Robolectric.buildActivity(AndroidEditAccountDetailsScreen.class).setup().get();
        edit.findViewById(R.id.account_edit_imageview).performClick();
        // Returns the picture's path as the picker's result, under the extra the edit screen
        // reads.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("picture_selected_ok", picture.getPath()));
        // Back arrives as a key-up event.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
        // The screen stays open while the discard question is shown.
        assertFalse(edit.isFinishing());
        assertEquals(controller.getLocalization().getLanguage("accountsettings_discard_changes_question"),
                AppHost.dialogMessage());
    }

    /** An e-mail address that is not one is refused and the server keeps the old one. */
    @Test
    public void editWithInvalidEmailIsRefused() throws Exception {
        Activity edit = Robolectric.buildActivity(AndroidEditAccountDetailsScreen.class).setup().get();
        ((EditText) edit.findViewById(R.id.account_edit_email_edittext)).setText("not-an-address");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        AppHost.idle();
        // The refusal appears as a toast, and the edit screen stays open.
        assertEquals(controller.getLocalization().getLanguage("accountsettings_invalid_email"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The server still holds the address from before the edit.
        assertEquals("demo@example.com", profile().get("email"));
    }

    /**
     * The phone field checks its country code against the server's countries and keeps at
     * most 20 characters.
     */
    @Test
    public void phoneCountryCodeIsChecked() throws Exception {
        Activity edit = Robolectric.buildActivity(AndroidEditAccountDetailsScreen.class).setup().get();
        EditText phone = edit.findViewById(R.id.account_edit_phone_edittext);
        TextView label = edit.findViewById(R.id.account_edit_phone_county_code);
        phone.setText("+353 1 234 5678");
        // the screen lays out before the server answers, as it does while the user types
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        String valid = edit.getString(R.string.phone_edit_text_watcher_country_code_valid);
        // The label changes only after the server's country list has been checked.
        AppHost.idleUntil(() -> valid.equals(label.getText().toString()), 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Width above zero shows the label was laid out after its text changed.
        assertTrue("the result is laid out and shown", label.getWidth() > 0);
        phone.setText("+999 1 234 5678");
        String notValid = edit.getString(R.string.phone_edit_text_watcher_country_code_not_valid);
        // +999 is expected to be missing from the server's countries.
        AppHost.idleUntil(() -> notValid.equals(label.getText().toString()), 10000);
        // 22 characters are typed and the field keeps the first 20.
        phone.setText("+353123456789012345678");
        assertEquals(20, phone.getText().length());
    }

    /** With subscriptions on, the storage tab's upgrade button opens the upgrade page. */
    @Test
    public void upgradeLinkOpensBrowser() throws Exception {
        // The server capabilities check runs before the screen opens, so the storage tab is built
        // with its result.
        new com.gallavio.client.controller.ServerCapsHandler(controller).startServerCapsCheck(false, false);
        Activity account = openAccount();
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle();
        View upgrade = account.findViewById(R.id.accountsettings_btnupgradeurl);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        // The upgrade button replaces the subscription button.
        assertEquals(View.GONE, account.findViewById(R.id.accountsettings_btnsubscription).getVisibility());
        upgrade.performClick();
        // The button starts a browser ACTION_VIEW intent for the upgrade URL.
        android.content.Intent browse = shadowOf(account).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browse.getAction());
        assertEquals(controller.getCustomization().getExternalUpgradeLinkUrl(), browse.getDataString());
    }

    /** With single sign-on, the upgrade button opens the server's sign-in link to the upgrade page. */
    @Test
    public void upgradeLinkWithSingleSignOnOpensInApp() throws Exception {
        // Turns on single sign-on for the upgrade flow before the capabilities check runs.
        SwitchableApp.setBoolean(R.bool.external_upgrade_with_sso_integration, true);
        new com.gallavio.client.controller.ServerCapsHandler(controller).startServerCapsCheck(false, false);
        Activity account = openAccount();
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle();
        account.findViewById(R.id.accountsettings_btnupgradeurl).performClick();
        Activity web = AppHost.startNext(10000);
        assertEquals(AndroidWebViewScreen.class, web.getClass());
        // AppHost.webPage is given the URL the web view was started with; the test expects the
        // upgrade URL as the second element of its answer.
        String[] page = AppHost.webPage(web.getIntent().getStringExtra("PARAM_URL"), null);
        assertEquals(controller.getCustomization().getExternalUpgradeLinkUrl(), page[1]);
    }

    /** Introduce yourself asks for both names, then saves them and goes on to the invitations. */
    @Test
    public void introduceYourselfNeedsBothNames() throws Exception {
        // Empties both names on the server, then reloads the profile into the app so the form
        // starts blank.
        server.call("demo", "profile", "save", null, "{\"data\":{\"user\":{\"firstname\":\"\",\"lastname\":\"\"}}}");
        new com.gallavio.client.controller.ProfileHelper(controller, configuration).getUserProfile();
        controller.getDisplayManager().showScreen(36);
        Activity form = AppHost.startNext(10000);
        ViewGroup fields = form.findViewById(R.id.edit_personal_info_property_container);
        // The first two fields in the container are taken as first and last name.
        TextInputLayout first = (TextInputLayout) fields.getChildAt(0);
        TextInputLayout last = (TextInputLayout) fields.getChildAt(1);
        first.getEditText().setText("Fred");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        AppHost.idle();
        // With only the first name filled, the last name shows the required-field error.
        assertEquals(controller.getLocalization().getLanguage("edit_profile_required_field"), String.valueOf(last.getError()));
        // Nothing reaches the server while a name is missing.
        assertEquals("", profile().get("firstname"));

        last.getEditText().setText("Flint");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        // With both names filled, saving opens the invitations screen.
        assertEquals(AndroidFamilyInviteScreen.class, AppHost.startNext(10000).getClass());
        assertEquals("Flint", profile().get("lastname"));
        assertTrue(form.isFinishing());
    }

    /**
     * Tapping the avatar opens the device's pictures; the one tapped and confirmed goes to the
     * server and shows as the avatar.
     */
    @Test
    public void pickedProfilePictureIsUploaded() throws Exception {
        Activity account = openAccount();
        ImageView avatar = account.findViewById(R.id.account_imageview);
        pickCameraPicture(account);
        // Waits until the server holds a picture for the user.
        AppHost.idleUntil(() -> !"".equals(serverPicture()), 10000);
        // The avatar is expected to show a bitmap 30 pixels wide.
        assertEquals(30, ((android.graphics.drawable.BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    /** A picked picture that the server cannot take: a message says so and the old picture shows again. */
    @Test
    public void failedPictureUploadShowsTheOldPicture() throws Exception {
        Activity account = openAccount();
        AppHost.idleUntil(() -> "Dana".equals(text(account, R.id.account_firstname_edittext)), 10000);
        ImageView avatar = account.findViewById(R.id.account_imageview);
        android.graphics.drawable.Drawable old = avatar.getDrawable();
        // With the server stopped, the upload fails.
        server.stop();
        pickCameraPicture(account);
        AppHost.idleUntil(() -> controller.getLocalization().getLanguage("error_updating_profile_picture_error")
                .equals(ShadowToast.getTextOfLatestToast()), 20000);
        AppHost.idle();
        // Compares by identity: the avatar must show the very drawable it had before the attempt.
        assertTrue(old == avatar.getDrawable());
    }

    /** A camera picture on the device, picked and confirmed from the account screen's avatar. */
    private void pickCameraPicture(Activity account) throws Exception {
        // The photo goes into the Camera folder under the first DCIM directory.
        File dir = new File(new AndroidMediaUtils(RuntimeEnvironment.getApplication()).getDCIMDirectoriesPath().get(0), "Camera");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "me.jpg"))) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaScannerOptions scan = new MediaScannerOptions();
        scan.fallbackToFileSystem = true;
        SourcePlugin pictures = controller.getSourcePluginManager().getSourcePlugin(16);
        // Scans now so the new photo gets a row in the pictures source's metadata table.
        pictures.getMediaScanner().scanNow(scan);
        // the device's thumbnail of the photo
        File thumb = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me-thumb.png");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Table table = ((com.gallavio.android.source.AndroidSourcePlugin) pictures).getMetadataTable();
        // Takes the first row; the grid check below expects the photo to be the only picture.
        QueryResult rows = table.query(null, -1, true);
        Tuple row = rows.nextElement();
        rows.close();
        // Points the row's thumbnail path at the small PNG written above.
        row.setField(table.getColIndexOrThrow(MediaMetadata.THUMBNAIL_PATH), thumb.getPath());
        table.update(row);
        account.findViewById(R.id.account_imageview).performClick();
        AndroidEditPictureAccountScreen picker = (AndroidEditPictureAccountScreen) AppHost.startNext(10000);
        GridView grid = picker.findViewById(R.id.fullsource_gridview);
        // Waits until the picker's grid lists exactly one picture.
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000);
        // The grid's first cell is built through its adapter and clicked.
        grid.getAdapter().getView(0, null, grid).performClick();
        AppHost.idleUntil(() -> picker.getImageSelectedUrl() != null, 10000);
        // Confirming finishes the picker with the selection as its result.
        picker.findViewById(R.id.menuid_selectpicture_confirm).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result to the account screen, which starts the upload.
        shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private Activity openAccount() {
        // Builds the account screen through its full lifecycle and lets pending work run.
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        AppHost.idle();
        return account;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private String upload(String name, String type) {
        Map<String, String> p = new java.util.HashMap<String, String>();
        p.put("type", type);
        p.put("name", name);
        // Uploads a ten-character body as the demo user and returns the new item's id from the
        // data.item object of the answer.
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "media", "upload", p, "0123456789");
        return (String) ((Map<String, Object>) ((Map<String, Object>) answer.get("data")).get("item")).get("id");
    }

    @SuppressWarnings("unchecked")
    private List<Object> trashed() {
        // The items in the demo user's trash, read from the data.items list of the answer.
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "media", "trash", null, null);
        return (List<Object>) ((Map<String, Object>) answer.get("data")).get("items");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> profile() {
        // The demo user's profile, read from the data.user object of the answer.
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "profile", "get", null, null);
        return (Map<String, Object>) ((Map<String, Object>) answer.get("data")).get("user");
    }

    @SuppressWarnings("unchecked")
    private String serverPicture() {
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "profile/picture", "get", null, null);
        // The picture field of the answer, turned into a string.
        return String.valueOf(((Map<String, Object>) answer.get("data")).get("picture"));
    }
}
