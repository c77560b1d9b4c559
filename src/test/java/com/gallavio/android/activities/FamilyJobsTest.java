/*
 * Runs end-to-end Robolectric tests of the app's family features. Each test first sets up server
 * state through SyncServer.call and AppHost.freshServer, signs in with AppHost, and drives views
 * and menus. It then checks both the screen (visibility, toasts, started activities) and what the
 * server now stores. The static helpers at the bottom share the navigation: openFamily picks the
 * drawer group whose id is FAMILY_ID, and openMembers goes on to the members screen. rows, row and
 * rowMenu reach into that list, while upload, post and family read and write server state. The
 * server must be made fresh before sign-in, and work posted to the main looper needs AppHost.idle
 * or idleUntil before any assertion.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.gallavio.android.activities.view.NavigationList;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.family.FamilyModel;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The family jobs from the drawer's Family entry and the family screens, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    @Test
    public void wallWithoutFamilyShowsTheCreateCard() throws Exception {
        // A fresh server lets demo sign in with no family, so the wall must fall back to the
        // create card.
        AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        // The container's own flag is checked, and isShown below also needs every ancestor
        // visible, so a hidden parent would fail it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.familyviewplaceholder_create_family_container).getVisibility());
        assertTrue(main.findViewById(R.id.frafamilycreate_button).isShown());
    }

    @Test
    public void createButtonOpensTheInviteScreen() throws Exception {
        AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        main.findViewById(R.id.frafamilycreate_button).performClick();
        // The click must launch the invite screen directly when the profile already has a name.
        assertEquals(AndroidFamilyInviteScreen.class, AppHost.startNext(5000).getClass());
    }

    @Test
    public void createWithoutANameAsksTheUserToIntroduceThemselves() throws Exception {
        SyncServer server = AppHost.freshServer();
        server.addUser("nia", "nia12345", "nia@example.com");
        // Saving empty first and last names puts this user in the state where the create button
        // detours through the introduce screen.
        server.call("nia", "profile", "save", null, "{\"data\":{\"user\":{\"firstname\":\"\",\"lastname\":\"\"}}}");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("nia", "nia12345");
        openFamily(main);
        main.findViewById(R.id.frafamilycreate_button).performClick();
        Activity introduce = AppHost.startNext(5000);
        assertEquals(IntroduceYourselfEditProfileActivity.class, introduce.getClass());
        assertEquals(text("introduce_yourself_title"), introduce.getTitle().toString());
        // The first two children of the property container are the first-name and last-name
        // inputs, in that order.
        ViewGroup fields = (ViewGroup) introduce.findViewById(R.id.edit_personal_info_property_container);
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("Nia");
        ((TextInputLayout) fields.getChildAt(1)).getEditText().setText("Neu");
        // The confirm action is sent through onOptionsItemSelected; the invite screen must follow
        // it, and the wait here is 10000 rather than 5000.
        introduce.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_edit_account_details_confirm));
        assertEquals(AndroidFamilyInviteScreen.class, AppHost.startNext(10000).getClass());
        // The answer is a Map, so String.valueOf yields key=value pairs; after the save it must
        // hold firstname=Nia.
        assertTrue(String.valueOf(server.call("nia", "profile", "get", null, null)).contains("firstname=Nia"));
    }

    @Test
    public void inviteCreatesTheFamilyAndSendsTheInvitation() throws Exception {
        SyncServer server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        main.findViewById(R.id.frafamilycreate_button).performClick();
        Activity invite = AppHost.startNext(5000);
        ((EditText) invite.findViewById(R.id.familyinviteedittext)).setText("mia@example.com");
        invite.findViewById(R.id.familyinvite_add_button).performClick();
        // A valid address becomes exactly one row of the email list before OK is pressed.
        assertEquals(1, ((ListView) invite.findViewById(R.id.familyinvite_emails_listview)).getAdapter().getCount());
        shadowOf(invite).clickMenuItem(R.id.menu_invite_ok);
        String sent = text("family_invites_sent_successful");
        // The OK menu both creates the family and sends the invitation; the toast is awaited
        // before the screen is checked for finishing.
        awaitToast(sent);
        assertTrue(invite.isFinishing());
        // One token per invited address is expected, and the family's string form must now list
        // the address.
        assertEquals(1, server.getInviteTokens("mia@example.com").size());
        assertTrue(String.valueOf(family(server, "demo")).contains("mia@example.com"));
    }

    @Test
    public void membersListShowsOwnerMemberAndInvite() throws Exception {
        // The owner plus one member, and then one more pending invite, gives three rows.
        SyncServer server = familyWithMember();
        server.call("demo", "family/invite", "send", null, "{\"data\":{\"emails\":[\"leo@example.com\"]}}");
        Activity members = openMembers("demo", "demo1234");
        ListAdapter rows = rows(members);
        // Rows come in order: 0 is the owner, 1 the member, 2 the pending invite.
        assertEquals(3, rows.getCount());
        // The owner badge is visible only on the owner's row.
        assertEquals(View.VISIBLE, row(members, 0).findViewById(R.id.familymember_singlemember_owner).getVisibility());
        assertEquals(View.GONE, row(members, 1).findViewById(R.id.familymember_singlemember_owner).getVisibility());
        assertEquals("leo@example.com", ((FamilyModel.Invite) rows.getItem(2)).getEmail());
        // The invite button is shown to the owner; memberLeavesTheFamily checks it is hidden for a
        // member.
        assertEquals(View.VISIBLE, members.findViewById(R.id.frafamilymembers_invite_fab).getVisibility());
    }

    @Test
    public void ownerResendsThenRemovesAPendingInvite() throws Exception {
        SyncServer server = familyWithMember();
        server.call("demo", "family/invite", "send", null, "{\"data\":{\"emails\":[\"leo@example.com\"]}}");
        // The token is kept before the resend so the new one can be compared against it.
        String first = server.getInviteTokens("leo@example.com").get(0);
        Activity members = openMembers("demo", "demo1234");
        rowMenu(members, 2, R.id.menuid_familyinvite_resend);
        awaitToast(members.getString(R.string.family_resend_invitation_successful));
        // A resend must replace the stored token, so index 0 now holds a different value.
        assertFalse(first.equals(server.getInviteTokens("leo@example.com").get(0)));
        // Position 2 is still the invite row, because the resend did not change the row count.
        rowMenu(members, 2, R.id.menuid_familyinvite_remove);
        awaitToast(members.getString(R.string.family_remove_invitation_successful));
        assertTrue(server.getInviteTokens("leo@example.com").isEmpty());
        // The list refreshes asynchronously, so the test idles until only owner and member remain.
        AppHost.idleUntil(() -> rows(members).getCount() == 2, 5000);
    }

    @Test
    public void ownerRemovesAMember() throws Exception {
        SyncServer server = familyWithMember();
        Activity members = openMembers("demo", "demo1234");
        // Position 1 is the member; removal asks first, so confirm answers the dialog.
        rowMenu(members, 1, R.id.menuid_familymember_remove);
        confirm();
        awaitToast(members.getString(R.string.family_remove_user_successful));
        // The member's quoted name must no longer appear in the owner's family.
        assertFalse(String.valueOf(family(server, "demo")).contains("\"mia\""));
        AppHost.idleUntil(() -> rows(members).getCount() == 1, 5000);
    }

    @Test
    public void ownerDeletesTheFamily() throws Exception {
        SyncServer server = familyWithMember();
        Activity members = openMembers("demo", "demo1234");
        // Deleting asks for confirmation, then toasts and closes the members screen.
        shadowOf(members).clickMenuItem(R.id.menu_delete_family);
        confirm();
        awaitToast(text("family_delete_success_message"));
        assertTrue(members.isFinishing());
        // The member's lookup is checked, not the owner's, so the deletion must reach every
        // member.
        assertNull(family(server, "mia"));
    }

    @Test
    public void memberLeavesTheFamily() throws Exception {
        SyncServer server = familyWithMember();
        Activity members = openMembers("mia", "mia12345");
        // A member, unlike the owner, gets no invite button.
        assertEquals(View.GONE, members.findViewById(R.id.frafamilymembers_invite_fab).getVisibility());
        shadowOf(members).clickMenuItem(R.id.menu_exit_family);
        confirm();
        awaitToast(text("family_exit_success_message"));
        // Leaving removes the family from the member and the member from the owner's family.
        assertNull(family(server, "mia"));
        assertFalse(String.valueOf(family(server, "demo")).contains("\"mia\""));
    }

    /** A member opens the invitation link, then joins from the family view. */
    @Test
    public void memberJoinsFromAPendingInvitation() throws Exception {
        SyncServer server = AppHost.freshServer();
        server.addUser("mia", "mia12345", "mia@example.com");
        // A family and an invite are created, but nobody accepts, so the invitation stays pending.
        server.call("demo", "family", "save", null, "{\"data\":{\"origin\":\"createfamily\"}}");
        server.call("demo", "family/invite", "send", null, "{\"data\":{\"emails\":[\"mia@example.com\"]}}");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("mia", "mia12345");
        // The invitation link from the mail opens the app
        Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://127.0.0.1:" + server.getPort()
                + "/joinfamily?token=" + server.getInviteTokens("mia@example.com").get(0)))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest must route the joinfamily link to the splash screen.
        assertEquals(AndroidSplashScreen.class.getName(), main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The splash screen is built with the link so it reads the token; the test then waits
        // until the Controller's global properties hold it.
        org.robolectric.Robolectric.buildActivity(AndroidSplashScreen.class, link).setup();
        AppHost.idleUntil(() -> Controller.getGlobalProperties().containsKey(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN), 10000);
        // With a pending token the wall shows the joiner widget instead of the create card.
        openFamily(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.familyjoinerwidget).getVisibility());
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.familyjoinerwidget_button_container);
        // The last child of the button container is the one that accepts the invitation.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        awaitToast(text("family_wall_importing_toast"));
        // After the importing toast, the joiner text switches to the joined message, and the
        // server now gives the member role=member.
        assertEquals(text("family_joined_family_message"), ((TextView) main.findViewById(R.id.txt_familyjoiner)).getText().toString());
        assertTrue(String.valueOf(family(server, "mia")).contains("role=member"));
    }

    @Test
    public void ownRowOpensTheProfileEditor() throws Exception {
        familyWithMember();
        Activity members = openMembers("demo", "demo1234");
        // Only the user's own row, position 0 here, offers the edit-profile item.
        rowMenu(members, 0, R.id.menuid_familymember_me_edit_profile);
        assertEquals(SimpleEditProfileActivity.class, AppHost.startNext(5000).getClass());
    }

    @Test
    public void createCardCheckboxSetsTheDrawerAlert() throws Exception {
        AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        CheckBox alert = (CheckBox) main.findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox);
        // The state is read before the click so the check holds whatever the default is.
        boolean before = alert.isChecked();
        alert.performClick();
        // One click must flip the configuration flag to the opposite of its earlier value.
        assertEquals(!before, Controller.getInstance().getConfiguration().isFamilyCreateSidemenuAlertCheckBoxStatusEnabled());
    }

    @Test
    public void inviteRefusesABadAddressAndAnEmptyList() throws Exception {
        SyncServer server = AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        main.findViewById(R.id.frafamilycreate_button).performClick();
        Activity invite = AppHost.startNext(5000);
        ((EditText) invite.findViewById(R.id.familyinviteedittext)).setText("not-an-address");
        // An address without valid form is rejected with a toast and never reaches the list.
        invite.findViewById(R.id.familyinvite_add_button).performClick();
        assertEquals(invite.getString(R.string.family_invite_email_address_not_valid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) invite.findViewById(R.id.familyinvite_emails_listview)).getAdapter().getCount());
        ((EditText) invite.findViewById(R.id.familyinviteedittext)).setText("");
        shadowOf(invite).clickMenuItem(R.id.menu_invite_ok);
        assertEquals(invite.getString(R.string.family_invite_no_addresses_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(invite.isFinishing());
        assertNull(family(server, "demo"));
    }

    @Test
    public void createWithoutConnectionOnlyTellsTheUser() throws Exception {
        AppHost.freshServer();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        openFamily(main);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(R.id.frafamilycreate_button).performClick();
        AppHost.idle();
        assertEquals(main.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
        // Offline, the create button only toasts, and no activity is started.
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
    }

    @Test
    public void joiningWithAStaleInvitationShowsTheError() throws Exception {
        SyncServer server = AppHost.freshServer();
        server.addUser("mia", "mia12345", "mia@example.com");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("mia", "mia12345");
        // A token the server never issued is put straight into the global properties, skipping the
        // link path.
        Controller.getGlobalProperties().put(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN, "no-such-token");
        openFamily(main);
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.familyjoinerwidget_button_container);
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        TextView message = (TextView) main.findViewById(R.id.txt_familyjoiner);
        // A failed join ends when the progress indicator is gone and the button container holds a
        // single button.
        AppHost.idleUntil(() -> main.findViewById(R.id.familyjoinerwidget_progress).getVisibility() != View.VISIBLE
                && buttons.getChildCount() == 1, 10000);
        // The joiner text must not show the joined message, and the member stays without a family.
        assertFalse(text("family_joined_family_message").equals(message.getText().toString()));
        assertNull(family(server, "mia"));
    }

    @Test
    public void wallShowsTheItemsMembersPosted() throws Exception {
        SyncServer server = familyWithMember();
        // The member posts a picture before the owner signs in, so it exists only on the server.
        post(server, "mia", upload(server, "mia", "beach.jpg"));
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AndroidFamilyView wall = openFamily(main);
        // The wall only gets the server's items after a refresh, so the test waits until the
        // adapter holds exactly one.
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> wall.getAdapter() != null && wall.getAdapter().getCount() == 1, 10000);
        // With items present, the create card is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.familyviewplaceholder_create_family_container).getVisibility());
        AppHost.idleUntilSynced();
        // Going back and reopening after the sync rebuilds the wall; its title fills ${N} with the
        // item count, giving the text with "1".
        main.onBackPressed();
        openFamily(main);
        assertEquals(text("family_wall_actionbar_title").replace("${N}", "1"), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void refreshShowsTheSpinnerOnTheWallUntilTheFamilySyncEnds() throws Exception {
        familyWithMember();
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        View spinner = main.findViewById(R.id.toolbar_progress_spinner);
        // The latch from holdSyncEnd is held while the spinner is checked for VISIBLE.
        java.util.concurrent.CountDownLatch spinnerSeen = AppHost.holdSyncEnd(1024);
        openFamily(main);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> spinner.getVisibility() == View.VISIBLE, 20000);
        // Counting the latch down lets the refresh finish, after which the spinner must go to
        // GONE.
        spinnerSeen.countDown();
        AppHost.idleUntil(() -> spinner.getVisibility() == View.GONE, 20000);
    }

    @Test
    public void importsAPickedFamilyItemIntoMyAccount() throws Exception {
        SyncServer server = familyWithMember();
        post(server, "mia", upload(server, "mia", "beach.jpg"));
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AndroidFamilyView wall = openFamily(main);
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> wall.getAdapter() != null && wall.getAdapter().getCount() == 1, 10000);
        // In multiselect mode, tapping the wall's only item selects it, giving one selected id.
        shadowOf(main).clickMenuItem(R.id.menuid_enter_multiselect);
        GridView grid = (GridView) main.findViewById(R.id.fullsource_gridview);
        wall.getAdapter().getView(0, null, grid).performClick();
        assertEquals(1, wall.getController().getSelectedItemsIds().size());
        // Import is reached through the action mode's menu, not the activity's options menu.
        wall.getController().getActionMode().getMenu().performIdentifierAction(R.id.menuid_multiselect_importToMyAccount, 0);
        awaitToast(text("family_import_successful"));
        // The owner's media now holds the item with origin=family.
        assertTrue(String.valueOf(server.call("demo", "media", "get", null, null)).contains("origin=family"));
    }

    @Test
    public void postsPickedPicturesToTheFamily() throws Exception {
        SyncServer server = familyWithMember();
        String id = upload(server, "demo", "garden.jpg");
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        // The owner's upload is fetched by a refresh before the family wall is opened.
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AndroidFamilyView wall = openFamily(main);
        shadowOf(main).clickMenuItem(R.id.menuid_pick_source_pictures);
        // The request is peeked before startNext takes the started activity, so it can be used
        // later to hand back the result.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity pick = AppHost.startNext(5000);
        GridView grid = (GridView) pick.findViewById(R.id.fullsource_gridview);
        AppHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 10000);
        // The picker's grid holds only the owner's one picture; tapping it selects it before Done.
        grid.getAdapter().getView(0, null, grid).performClick();
        shadowOf(pick).clickMenuItem(R.id.menuid_pick_items_from_source_done);
        assertTrue(pick.isFinishing());
        AppHost.backTo(main);
        // The picker's result code and intent are handed to the main screen together with the
        // captured request, and that triggers the post.
        shadowOf(main).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        awaitToast(text("family_post_successful"));
        // The member's view of family items must now contain the posted id.
        assertTrue(String.valueOf(server.call("mia", "family/item", "get", null, null)).contains("id=" + id));
    }

    @Test
    public void removesMyItemFromTheFamilyHubFromItsPage() throws Exception {
        SyncServer server = familyWithMember();
        String id = upload(server, "demo", "garden.jpg");
        post(server, "demo", id);
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        AndroidFamilyView wall = openFamily(main);
        Activity page = openWallItem(main, wall);
        // On the user's own posted item, import is hidden and removal from the family hub is
        // offered.
        assertFalse(shadowOf(page).getOptionsMenu().findItem(R.id.menuid_singleitem_importToMyAccount).isVisible());
        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.menuid_singleitem_removeFromFamilyHub).isVisible());
        shadowOf(page).clickMenuItem(R.id.menuid_singleitem_removeFromFamilyHub);
        awaitToast(text("family_remove_successful"));
        assertFalse(String.valueOf(server.call("mia", "family/item", "get", null, null)).contains("id=" + id));
        // After the server drops the item, the wall's adapter must empty.
        AppHost.idleUntil(() -> wall.getAdapter().getCount() == 0, 10000);
    }

    @Test
    public void removingWithoutConnectionOnlyTellsTheUser() throws Exception {
        SyncServer server = familyWithMember();
        String id = upload(server, "demo", "garden.jpg");
        post(server, "demo", id);
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain("demo", "demo1234");
        Activity page = openWallItem(main, openFamily(main));
        ConnectivityManager cm = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is cut on the item page itself, after it is open.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(page).clickMenuItem(R.id.menuid_singleitem_removeFromFamilyHub);
        AppHost.idle();
        assertEquals(page.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
        // Offline removal only toasts; the item stays in the family on the server.
        assertTrue(String.valueOf(server.call("mia", "family/item", "get", null, null)).contains("id=" + id));
    }

    /** Owner demo and member mia (mia12345), in one family as the server holds it. */
    static SyncServer familyWithMember() throws Exception {
        // The member account is added before the invite, so the invite and acceptance have a user
        // to act for.
        SyncServer server = AppHost.freshServer();
        server.addUser("mia", "mia12345", "mia@example.com");
        server.call("demo", "family", "save", null, "{\"data\":{\"origin\":\"createfamily\"}}");
        server.call("demo", "family/invite", "send", null, "{\"data\":{\"emails\":[\"mia@example.com\"]}}");
        // The token is read back from the server for the invited address and accepted as the
        // member.
        server.call("mia", "family/invite", "accept", null,
                "{\"data\":{\"token\":\"" + server.getInviteTokens("mia@example.com").get(0) + "\"}}");
        // The server is returned so tests can add more state and check results.
        return server;
    }

    /** Refreshes the wall until it shows its one item, then taps it; the viewer it opens. */
    static Activity openWallItem(AndroidMainScreen main, AndroidFamilyView wall) throws Exception {
        // The wall is refreshed and must hold its one item, and the sync must have ended, before
        // the item is tapped.
        shadowOf(main).clickMenuItem(R.id.menuid_mainscreen_refresh);
        AppHost.idleUntil(() -> wall.getAdapter() != null && wall.getAdapter().getCount() == 1, 10000);
        AppHost.idleUntilSynced();
        wall.getAdapter().getView(0, null, (GridView) main.findViewById(R.id.fullsource_gridview)).performClick();
        // The tap must open AndroidOpenItemScreen, which is returned for menu checks.
        Activity page = AppHost.startNext(5000);
        assertEquals(AndroidOpenItemScreen.class, page.getClass());
        return page;
    }

    /** Uploads a picture to the user's account as the server stores it; returns its id. */
    @SuppressWarnings("unchecked")
    static String upload(SyncServer server, String user, String name) {
        // The upload is described by a picture type and the given name; the body is placeholder
        // text.
        Map<String, String> params = new java.util.HashMap<String, String>();
        params.put("type", "picture");
        params.put("name", name);
        Map<String, Object> answer = (Map<String, Object>) server.call(user, "media", "upload", params, "picture bytes");
        // The id sits at data.item.id in the nested answer maps; String.valueOf turns it into text
        // whatever its type.
        return String.valueOf(((Map<String, Object>) ((Map<String, Object>) answer.get("data")).get("item")).get("id"));
    }

    /** Posts the user's item to the family hub, as the server stores it. */
    static void post(SyncServer server, String user, String id) {
        // The ids field carries one id as a string.
        server.call(user, "family/item", "post", null, "{\"data\":{\"ids\":\"" + id + "\"}}");
    }

    /** Signs the user in, opens the family wall and its members screen from the menu. */
    static Activity openMembers(String user, String password) throws Exception {
        // The members screen is reached from the family wall's menu, so the wall is opened first.
        AndroidMainScreen main = (AndroidMainScreen) AppHost.signInToMain(user, password);
        openFamily(main);
        shadowOf(main).clickMenuItem(R.id.menuid_show_family_members);
        Activity members = AppHost.startNext(5000);
        assertEquals(AndroidFamilyMembersScreen.class, members.getClass());
        return members;
    }

    static ListAdapter rows(Activity members) {
        // The list may wrap its adapter in a HeaderViewListAdapter; unwrapping it makes positions
        // count only family rows.
        ListAdapter adapter = ((ListView) members.findViewById(R.id.frafamilymembers_list)).getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static View row(Activity members, int position) {
        // A row view is built anew with no convertView, so it reflects the adapter's current data,
        // not what was drawn before.
        return rows(members).getView(position, null, (ListView) members.findViewById(R.id.frafamilymembers_list));
    }

    /** Picks an item of a row's own menu. */
    static void rowMenu(Activity members, int position, int itemId) {
        // Each row carries its own ActionMenuView.
        ActionMenuView menu = (ActionMenuView) row(members, position).findViewById(R.id.familymember_singlemember_menu);
        // The result of performIdentifierAction is asserted, so an item missing from that row
        // fails the test.
        assertTrue(menu.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Answers the app's latest question with its first (positive) button. */
    static void confirm() {
        // Idling first lets the app show its dialog before the latest one is fetched.
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void awaitToast(String text) {
        // showedToast matches any toast shown so far with this text, so a later toast does not
        // hide it.
        AppHost.idleUntil(() -> ShadowToast.showedToast(text), 10000);
    }

    /** Taps the drawer's Family entry and returns the family wall it shows. */
    static AndroidFamilyView openFamily(AndroidMainScreen main) {
        // The drawer is an ExpandableListView inside NavigationList; its groups are searched by
        // id, not position.
        ExpandableListView list = ((NavigationList) main.findViewById(R.id.mainscreen_navigation)).getListView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (adapter.getGroupId(i) == AndroidMainScreen.FAMILY_ID) {
                // The click goes through the list's item-click path with a throwaway View; idling
                // lets the main screen switch widget before it is read.
                list.performItemClick(new View(main), i, adapter.getGroupId(i));
                AppHost.idle();
                return (AndroidFamilyView) main.getCurrentWidget();
            }
        }
        // A drawer with no FAMILY_ID group fails the test here.
        throw new AssertionError("no Family entry in the drawer");
    }

    /** The family the server holds for the user, or null when the user is in none. */
    @SuppressWarnings("unchecked")
    static Object family(SyncServer server, String user) {
        try {
            // The answer nests the family at data.family.
            Map<String, Object> answer = (Map<String, Object>) server.call(user, "family", "get", null, null);
            return ((Map<String, Object>) answer.get("data")).get("family");
        } catch (RuntimeException e) {
            // A user outside a family makes the call throw with this message; asserting it means
            // any other failure still fails the test.
            assertEquals("not in a family", e.getMessage());
            return null;
        }
    }

    static String text(String key) {
        // Strings are read through the app's localization by key, matching how the screens build
        // the toasts and titles.
        return Controller.getInstance().getLocalization().getLanguage(key);
    }
}
