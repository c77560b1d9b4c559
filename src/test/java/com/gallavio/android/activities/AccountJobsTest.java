package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.stubserver.SyncServer;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Account settings (screen 17): personal info, storage and trash, logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private SyncServer server;
    private Controller controller;
    private Configuration configuration;

    @Before
    public void setUp() throws Exception {
        server = AppHost.freshServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.getPermissionsNotGranted(app).toArray(new String[0]));
        controller = AppInitializer.i(app).getController();
        configuration = controller.getConfiguration();
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("demo", "demo1234"));
        configuration.setIntroAlreadyShown(true);
        configuration.setTermsAndConditionsAccepted(true);
        configuration.setCredentialsCheckPending(false);
        configuration.save();
    }

    /** H1: the personal info tab shows the profile the server holds. */
    @Test
    public void accountSettingsShowPersonalInfo() throws Exception {
        Activity account = openAccount();
        EditText first = account.findViewById(R.id.account_firstname_edittext);
        AppHost.idleUntil(() -> "Dana".equals(first.getText().toString()), 10000);
        assertEquals("Demo", text(account, R.id.account_lastname_edittext));
        assertEquals("demo@example.com", text(account, R.id.account_email_edittext));
        assertEquals("demo", text(account, R.id.account_username_txt));
    }

    /** H5 and H6: the storage tab shows what is used and in the trash; emptying it purges the trash. */
    @Test
    public void storageShowsQuotaAndEmptiesTrash() throws Exception {
        String id = upload("a.jpg", "pictures");
        server.call("demo", "media", "delete", Collections.singletonMap("id", id), null);
        Activity account = openAccount();
        ((ViewPager) account.findViewById(R.id.view_pager)).setCurrentItem(1);
        AppHost.idle();
        AppHost.idleUntil(() -> configuration.getOldSpaceTrash() == 10, 10000);
        TextView trash = account.findViewById(R.id.accountsettings_lbltrashstorage);
        assertEquals(View.VISIBLE, trash.getVisibility());
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_storage_empty_trash));
        AppHost.idle();
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idleUntil(() -> trashed().isEmpty(), 10000);
        AppHost.idleUntil(() -> configuration.getOldSpaceTrash() == 0, 10000);
    }

    /** H7: log out asks first, then goes back to the sign-in flow with the credentials to check. */
    @Test
    public void logoutAsksThenShowsWelcome() throws Exception {
        Activity account = openAccount();
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_profile_logout));
        AppHost.idle();
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity next = AppHost.startNext(10000);
        assertEquals(AndroidWelcomeScreen.class, next.getClass());
        assertTrue(configuration.getCredentialsCheckPending());
        assertTrue(account.isFinishing());
    }

    private Activity openAccount() {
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
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "media", "upload", p, "0123456789");
        return (String) ((Map<String, Object>) ((Map<String, Object>) answer.get("data")).get("item")).get("id");
    }

    @SuppressWarnings("unchecked")
    private List<Object> trashed() {
        Map<String, Object> answer = (Map<String, Object>) server.call("demo", "media", "trash", null, null);
        return (List<Object>) ((Map<String, Object>) answer.get("data")).get("items");
    }
}
