/*
 * Checks that the app keeps one Android account of its own type, using Robolectric's account
 * manager. Setup starts a fresh server, takes the application and its account type, and every test
 * then reads accounts through AndroidAccountManager. Sign-in and sign-out are driven through the
 * real screens and AppHost, while adding, normalizing and removing accounts are called directly.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.test.AppHost;
import com.telus.cloudapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The app's one Android account for sync, on Robolectric's account manager. */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerJobsTest {

    private Application app;
    private AccountManager accounts;
    private String type;

    @Before
    public void setUp() throws Exception {
        // The server is reset before the application is fetched. The account manager and the
        // account type are taken from that application, so the counts below cover only accounts of
        // the app's own type.
        AppHost.freshServer();
        app = RuntimeEnvironment.getApplication();
        AppHost.grantedApp();
        accounts = AccountManager.get(app);
        type = app.getString(R.string.account_type);
    }

    /**
     * Signing in keeps the user as the one account of the app's type, which the app's
     * authenticator service declares; signing out from the account screen removes it.
     */
    @Test
    public void signInAddsTheAccountAndSignOutRemovesIt() throws Exception {
        AppHost.signInToMain("demo", "demo1234");
        assertEquals("demo", AndroidAccountManager.getNativeAccount(app).name);
        // The intent is limited to the app's own package, so only its authenticator service can
        // answer. Its meta-data must name the authenticator XML resource.
        ResolveInfo service = app.getPackageManager().resolveService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(R.xml.authenticator, service.serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        Activity account = Robolectric.buildActivity(AndroidAccountSettingsScreen.class).setup().get();
        account.onOptionsItemSelected(new RoboMenuItem(R.id.menu_account_profile_logout));
        AppHost.idle();
        AppHost.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sign-out finishes in the background, so the test passes once no account is left, within
        // 10 seconds.
        AppHost.idleUntil(() -> AndroidAccountManager.getNativeAccount(app) == null, 10000);
    }

    /** Adding the account replaces any earlier one and strips a leading "+" or "0". */
    @Test
    public void addAccountKeepsOneNormalizedAccount() {
        Activity screen = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        // The first call adds "demo" and the second must replace it. "+0039123" loses its leading
        // "+" and both zeros to become "39123", leaving a single account of the type.
        AndroidAccountManager.addNewGallavioAccount(app, "demo", screen);
        Account account = AndroidAccountManager.addNewGallavioAccount(app, "+0039123", screen);
        assertEquals("39123", account.name);
        assertEquals(1, accounts.getAccountsByType(type).length);
        assertEquals(account, AndroidAccountManager.getNativeAccount(app));
    }

    /** An old account name is normalized in place; removing the account resets the sources. */
    @Test
    public void normalizeThenRemoveAccount() {
        // The account is added directly under a raw name, and normalizing then renames "+0012" to
        // "12" in place.
        AndroidAccountManager.addAccountExplicitly(new Account("+0012", type), app);
        AndroidAccountManager.normalizeNativeAccountIfNeeded(app, false);
        AppHost.idle();
        assertEquals("12", AndroidAccountManager.getNativeAccount(app).name);

        AndroidAccountManager.removeExistingAccount(app);
        assertNull(AndroidAccountManager.getNativeAccount(app));
        // Removing the account must also reset the recorded sync status of source 16, the source
        // the test reads as pictures.
        SourcePlugin pictures = AppInitializer.i(app).getSourcePluginManager().getSourcePlugin(16);
        assertEquals(128, pictures.getConfig().getLastSyncStatus());
    }
}
